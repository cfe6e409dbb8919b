/*
 * Writes PBKDF2 parameters as the algorithm prefix followed by the iteration count, the salt text
 * and the Base64 derived key, joined by $, and reads that shape back into the parameters object;
 * the salt bytes are written as their own text.
 */
package com.garvivel.clock

import de.rtner.security.auth.spi.PBKDF2Formatter
import de.rtner.security.auth.spi.PBKDF2Parameters
import com.google.common.io.BaseEncoding

internal class DigestFormat(private val alg: HashAlgorithm) : PBKDF2Formatter {

    private val base64 = BaseEncoding.base64()

    // Returns true when the string cannot be parsed
    override fun fromString(variables: PBKDF2Parameters, str: String?): Boolean {
        if (str == null) {
            return true
        }

        val dollarRxp = Regex("\\$")
        // dropLastWhile removes trailing empty fields, so a digest ending in $ still splits into
        // four; the first field is never read.
        val parts = str.split(dollarRxp).dropLastWhile { it.isEmpty() }
        if (parts.size == 4) {
            var iterations: Int
            try {
                iterations = parts[1].toInt()
            } catch (e: NumberFormatException) {
                return true
            }

            variables.iterationCount = iterations
            variables.salt = parts[2].toByteArray()
            variables.derivedKey = base64.decode(parts[3])
            return false
        }
        return true
    }

    override fun toString(variables: PBKDF2Parameters): String {
        return "${alg.prefix()}${variables.iterationCount}\$${String(variables.salt)}\$${base64.encode(variables.derivedKey)}"
    }
}
