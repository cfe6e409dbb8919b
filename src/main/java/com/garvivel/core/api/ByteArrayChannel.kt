/*
 * Collects bytes written through the NIO channel interface into the inherited in-memory byte
 * array, so channel-based writers can target memory.
 */
package com.garvivel.core.api

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

class ByteArrayChannel @JvmOverloads constructor(size: Int = 1024) :
    ByteArrayOutputStream(size), WritableByteChannel {

    private var scratch: ByteArray? = null

    override fun write(src: ByteBuffer): Int {
        if (src.hasArray()) {
            val n = src.remaining()
            // An array-backed buffer is copied in one call, so its position must be advanced by
            // hand afterwards.
            write(src.array(), src.arrayOffset() + src.position(), src.remaining())
            src.position(src.position() + n)
            return n;
        } else {
            // write buffer by buffer
            if (scratch == null) {
                scratch = ByteArray(4096)
            }
            // A buffer with no backing array is copied at most 4096 bytes per call; 10000 bytes
            // take three calls (4096, 4096, 1808), so callers must loop until it is empty.
            val n = Math.min(4096, src.remaining())
            src.get(scratch!!, 0, n)
            write(scratch!!, 0, n)
            return n
        }
    }

    override fun isOpen(): Boolean = true
}
