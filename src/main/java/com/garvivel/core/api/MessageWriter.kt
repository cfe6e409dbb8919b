package com.garvivel.core.api

import com.garvivel.server.CoreLogger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.channels.WritableByteChannel

/**
 * A worker thread function that continuously reads outgoing messages
 * from the connection queue and sends them through the assigned channel.
 */
internal class MessageWriter(
    private val channel: SocketChannel,
    private val connection: Connection
) : () -> Unit {
    /**
     * Runs until the socket disconnects, a message with null data arrives, the thread is
     * interrupted or a write fails.
     */
    override fun invoke() {
        while (channel.isConnected) {
            try {
                val msg = connection.queue.take()

                // A message without data ends the write loop
                val headers = msg.data ?: break
                // Write header bytes to the socket
                channel.write(headers)
                // Expects one write call to drain the whole header buffer. This is checked only
                // when assertions are enabled.
                assert(headers.remaining() == 0)

                val body = msg.body
                if (body != null) {
                    // A message with a body must carry flags, or this throws.
                    if (msg.flags!!.isChunked) {
                        // Streams the body through a chunked writer on the connection channel
                        ChunkedChannelWriter(channel as WritableByteChannel)
                            .use { h -> Writer2(h).use(body) }
                    } else {
                        // Otherwise, stages body payload in a byte buffer to prepend body length
                        val b = ByteArrayChannel()
                        // The whole body is staged first, so its length is known before any byte
                        // of it is sent.
                        Writer2(b).use(body)
                        // The length prefix is a 4-byte big-endian int, the ByteBuffer default. A
                        // 300-byte body gets the prefix 00 00 01 2C.
                        val buffer = ByteBuffer.allocate(Int.SIZE_BYTES).apply {
                            putInt(b.size())
                            flip()
                        }
                        channel.write(buffer)
                        b.writeTo(ChannelOutputStream(channel))
                    }
                }
                // Runs only after the header and body were written without an IOException.
                msg.onComplete?.invoke()
            } catch (e: InterruptedException) {
                CoreLogger.log.warn("Write thread interrupted")
                // Ends the loop without closing the channel.
                return
            } catch (e: IOException) {
                // Handle socket failure
                CoreLogger.log.error("Write IO error. closing the connection", e)
                // Any write failure closes the channel through the connection, then stops this
                // writer.
                connection.close()
                return
            }
        }
    }
}
