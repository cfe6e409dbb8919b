/*
 * Reads an exact number of bytes from a socket channel into a reusable direct buffer and leaves it
 * flipped for reading.
 */
package com.garvivel.core.api

import com.garvivel.server.CoreLogger
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel

internal class FrameBuffer(private val _channel: SocketChannel) {

    var buffer: ByteBuffer = ByteBuffer.allocateDirect(32 * 1024)
        private set;

    fun readFully(size: Int) {
        buffer.clear();
        // Growth at least doubles capacity: a 40000-byte request against 32768 allocates 65536,
        // while 100000 allocates exactly 100000.
        if (size > buffer.capacity()) {
            val ncap = Math.max(buffer.capacity() shl 1, size)
            CoreLogger.log.info("grow buffer to {} bytes", ncap)
            val newbuf = ByteBuffer.allocateDirect(ncap)
            newbuf.order(buffer.order())
            newbuf.put(buffer)
            buffer = newbuf.clear()
        }
        buffer.limit(size);
        // Loops because one socket read may return fewer bytes than asked; end of stream raises
        // ClosedChannelException.
        while (buffer.hasRemaining()) {
            if (_channel.read(buffer) < 0) throw ClosedChannelException()
        }
        buffer.flip();
    }

    fun remaining() = buffer.remaining()
}
