/*
 * Exposes at most a fixed number of bytes from an underlying channel, reporting end of stream once
 * they are consumed and failing if the source ends earlier.
 */
package com.garvivel.core.api

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel

class LengthLimitedChannel(private val _channel: ReadableByteChannel, private var remaining: Int)
    : ReadableByteChannel {

    override fun read(dst: ByteBuffer): Int {
        if (remaining == 0) return -1
        val p = dst.limit()
        // Caps dst for this read so no byte past the limit is taken, then restores the caller's
        // limit.
        if (dst.remaining() > remaining) {
            dst.limit(dst.position() + remaining)
            assert(dst.remaining() == remaining)
        }
        val n = _channel.read(dst)
        if (n <= 0) throw EOFException("Unexpected end of stream.")
        assert(n <= remaining)
        remaining -= n
        dst.limit(p)
        return n
    }

    override fun isOpen(): Boolean {
        return _channel.isOpen
    }

    /**
     * Closing leaves the underlying channel open.
     */
    override fun close() {
    }
}
