package com.garvivel.clock

import b.a.a.a.a.c
import b.a.a.a.a.d
import com.google.common.io.BaseEncoding

internal class DigestFormat(private val alg: HashAlgorithm) : c {

    private val base64 = BaseEncoding.base64()

    // Returns true when the string cannot be parsed
    override fun a(variables: d, str: String?): Boolean {
        if (str == null) {
            return true
        }

        val dollarRxp = Regex("\\$")
        val parts = str.split(dollarRxp).dropLastWhile { it.isEmpty() }
        if (parts.size == 4) {
            var iterations: Int
            try {
                iterations = parts[1].toInt()
            } catch (e: NumberFormatException) {
                return true
            }

            variables.a(iterations)
            variables.a(parts[2].toByteArray())
            variables.b(base64.decode(parts[3]))
            return false
        }
        return true
    }

    override fun a(variables: d): String {
        return "${alg.prefix()}${variables.a()}\$${String(variables.b())}\$${base64.encode(variables.c())}"
    }
}
