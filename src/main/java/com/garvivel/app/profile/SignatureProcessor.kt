/*
 * Adapts a Signature to Guava's ByteProcessor so that a stream's bytes are fed into it chunk by
 * chunk. The outcome stays in the Signature, not in the processor's result.
 */
package com.garvivel.app.profile

import com.google.common.io.ByteProcessor
import java.io.IOException
import java.security.Signature
import java.security.SignatureException

/**
 * A processor feeding the bytes of a stream into a [Signature].
 */
class SignatureProcessor internal constructor(private val signature: Signature) : ByteProcessor<Any?> {
    @Throws(IOException::class)
    override fun processBytes(buf: ByteArray, offset: Int, length: Int): Boolean {
        try {
            signature.update(buf, offset, length)
            return true
        } catch (e: SignatureException) {
            // The exception is wrapped because processBytes may only throw IOException.
            throw IOException(e)
        }

    }

    override fun getResult(): Any? {
        return null
    }


}
