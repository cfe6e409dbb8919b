/*
 * Writes data as length-prefixed chunks in the format ChunkedChannelReader decodes: a 4-byte
 * length followed by the bytes, with close writing a zero length as the terminator. Writes
 * totalling under 64 bytes are gathered in dataBuffer; once a write would reach 64, the buffered
 * bytes and the new ones go out together as one chunk.
 */
package com.garvivel.core.api

import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.WritableByteChannel

class ChunkedChannelWriter(private val _channel: WritableByteChannel) : WritableByteChannel {

    private var closed: Boolean = false
    private val lengthBuffer: ByteBuffer = ByteBuffer.allocate(4)
    private val dataBuffer: ByteBuffer = ByteBuffer.allocateDirect(64)

    private fun writeRawInt(value: Int) {
        lengthBuffer.putInt(value)
        lengthBuffer.flip()
        val n = _channel.write(lengthBuffer)
        assert(n == 4)
        lengthBuffer.clear()
    }

    private fun flushBuffer() {
        if (dataBuffer.position() <= 0) return;
        dataBuffer.flip()
        _channel.write(dataBuffer)
        assert(dataBuffer.remaining() == 0)
        dataBuffer.clear()
    }

    override fun write(src: ByteBuffer): Int {
        if (closed) throw ClosedChannelException()
        val n = src.remaining()
        if (n <= 0) return 0;
        // For example, 40 buffered bytes plus a 30-byte write give a header of 70, then the 40
        // bytes, then the 30.
        if (n + dataBuffer.position() < 64) {
            dataBuffer.put(src)
            return n
        }
        writeRawInt(n + dataBuffer.position())
        flushBuffer()
        val n2 = _channel.write(src)
        assert(n == n2)
        return n2
    }

    override fun isOpen(): Boolean {
        return _channel.isOpen
    }

    /**
     * Pending buffered bytes become a final chunk before the terminator, and the underlying
     * channel stays open.
     */
    override fun close() {
        if (!closed) {
            if (dataBuffer.position() > 0) {
                writeRawInt(dataBuffer.position())
                flushBuffer()
            }
            writeRawInt(0)
            closed = true
        }
    }
}
