/*
 * Adapts a WritableByteChannel to an OutputStream by wrapping each array slice in a ByteBuffer;
 * single-byte writes always throw.
 */
package com.garvivel.core.api

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

class ChannelOutputStream internal constructor(private val channel: WritableByteChannel)
    : OutputStream() {

    override fun write(b: Int) {
        throw NoSuchMethodError("not supposed to be used")
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        channel.write(ByteBuffer.wrap(b, off, len));
    }
}
