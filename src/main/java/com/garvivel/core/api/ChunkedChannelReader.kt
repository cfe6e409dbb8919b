/*
 * Reads a stream framed as 4-byte big-endian length headers, each followed by that many payload
 * bytes and ended by a zero-length header, and presents only the payloads as one continuous
 * channel. read keeps chunkRemaining across calls, fetches a new header only once the current
 * chunk is drained, and caps each read so it never runs into the next header. The running sum of
 * chunk lengths is checked against byteLimit.
 */
package com.garvivel.core.api

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel

class ChunkedChannelReader(private val _channel: ReadableByteChannel, byteLimit: Long) : ReadableByteChannel {

    // upper bound for the sum of all chunk lengths
    private val maxChunkSize = byteLimit
    /**
     * Bytes still unread in the current chunk; zero means the next read must fetch a header first.
     */
    private var chunkRemaining: Int = 0
    private var totalBytes = 0L
    private var eof: Boolean = false
    private val headerBuffer: ByteBuffer = ByteBuffer.allocate(4)

    override fun read(dst: ByteBuffer): Int {
        if (eof) return -1
        if (chunkRemaining == 0) {
            headerBuffer.clear()
            while (headerBuffer.hasRemaining()) {
                if (_channel.read(headerBuffer) < 0) {
                    // A partial header means the stream was cut off, while an end before any
                    // header byte counts as a clean end of data.
                    if (headerBuffer.position() > 0) throw EOFException("Unexpected end of stream")
                    eof = true
                    return -1
                }
            }
            headerBuffer.flip()
            chunkRemaining = headerBuffer.int
            if (chunkRemaining < 0) throw IOException("invalid chunck length")
            if (chunkRemaining == 0) {
                eof = true
                return -1
            }
            // The lengths are summed across all chunks. For example, two 3 MiB chunks exceed a 4 MiB
            // limit.
            totalBytes += chunkRemaining
            if (totalBytes > maxChunkSize) throw IOException("Message size exceed max size.")
        }
        val p = dst.limit()
        if (dst.remaining() > chunkRemaining) {
            // Shrinks dst so the underlying read cannot take bytes belonging to the next header;
            // the caller's limit is restored after the read.
            dst.limit(dst.position() + chunkRemaining)
            assert(dst.remaining() == chunkRemaining)
        }
        val n = _channel.read(dst)
        if (n <= 0) throw EOFException("End in the middle of a chunk.")
        assert(n <= chunkRemaining)
        chunkRemaining -= n
        dst.limit(p)
        return n
    }

    override fun isOpen(): Boolean {
        return _channel.isOpen
    }

    /**
     * Closing this reader leaves the underlying channel open.
     */
    override fun close() {
    }
}
