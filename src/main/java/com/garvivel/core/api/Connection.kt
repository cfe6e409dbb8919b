/*
 * Carries framed messages both ways over one SocketChannel. serve starts a writer that drains
 * queue, on the executor or else a daemon thread, then reads frames on the calling thread until
 * the stream ends and hands each one to listener. sendMessage only builds the header and queues
 * it, so senders never touch the socket.
 */
package com.garvivel.core.api

import com.garvivel.server.CoreLogger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class Connection(private val _channel: SocketChannel)
{
    private val idGen = AtomicInteger(1)
    /**
     * A capacity of 64 bounds memory when the writer falls behind the senders.
     */
    internal var queue: BlockingQueue<OutgoingMessage> = ArrayBlockingQueue(64)

    /**
     * Detaches the previous dispatcher before attaching the new one.
     */
    var listener: Dispatcher<*, *>? = null
        set(value) {
            field?.setConnection(null)
            field = value
            field?.setConnection(this)
        }

    /**
     * The counter starts at 1, so the first id handed out is 2.
     */
    fun nextId() = idGen.incrementAndGet()

    private fun readMessage(frame: FrameBuffer) : Boolean {
        try {
            frame.readFully(12)
        } catch (e: IOException) {
            // readFully stops with position equal to the bytes read. A full 12 remaining means no
            // header byte arrived, which is a clean end between messages.
            if (frame.remaining() == 12) return false;
            throw e;
        }
        // Every frame opens with three ints, 12 bytes in all: magic, message id and flags.
        val m = frame.buffer.getInt()
        if (m != 0x73707032) // protocol magic
            // Throwing ends the read loop in serve, whose finally closes the channel and stops the
            // writer.
            throw IOException("Message Stream out of sync");
        val mid = frame.buffer.getInt()
        val flags = frame.buffer.getInt()
        // Only the low 8 bits are decoded. The full value is still passed to the listener.
        val rflags = Flags((flags and 0xff))
        var body: Reader2? = null;
        var bodyChannel: ReadableByteChannel? = null
        if (rflags.hasBody()) {
            // The chunked bit selects a chunked body. Otherwise a 4-byte length prefix follows.
            if (rflags.isChunked) bodyChannel = ChunkedChannelReader(_channel, 4194304L)
            else {
                frame.readFully(4);
                val len = frame.buffer.getInt();
                // A frame flagged as having a body must announce at least one byte; a length of 0
                // or below ends the connection the same way.
                if (len <= 0) throw IOException("illegal body length");
                bodyChannel = LengthLimitedChannel(_channel, len)
            }
            body = Reader2(bodyChannel)
        }
        // With no listener attached the frame is dropped, though its body is still drained below.
        listener?.onPacket(mid, rflags, flags, body)
        // Whatever the listener left unread is drained, so the next header starts at the right
        // byte.
        if (bodyChannel != null) {
            // Each pass empties the frame buffer and refills it from the body; the loop stops once
            // read returns 0 or -1.
            do {
                frame.buffer.clear();
            } while (bodyChannel.read(frame.buffer) > 0);
        }
        return true;
    }

    fun serve(executor: Executor?) {
        val writeProcessor = MessageWriter(_channel, this)
        if (executor != null) executor.execute { writeProcessor() }
        else Thread({ writeProcessor() }, "srv-cnt-write").apply {
            isDaemon = true;
        }.start()

        val frame = FrameBuffer(_channel);
        // serve blocks its caller until the peer ends the stream between frames or an exception
        // propagates.
        try {
            while (readMessage(frame));
        } finally {
            _channel.close();
            // offer does not block, so this cleanup cannot hang on a full queue.
            queue.offer(OutgoingMessage(null, null, null, null));
        }
    }

    fun sendMessage(mid: Int, mask: Int, chunked: Boolean, noReply: Boolean,
                    body: ((Writer2) -> Unit)?, cb: (() -> Unit)?) {
        val header = ByteBuffer.allocate(16);
        header.putInt(0x73707032); // protocol magic
        header.putInt(mid)
        // This is a placeholder. It is overwritten at offset 8 once the flags are known.
        header.putInt(0)
        val rflags = Flags()
        // Without a body neither bit is set, so the receiver reads no body. With a body, chunked
        // chooses the chunked framing.
        if (body != null) {
            rflags.setHasBody(true);
            rflags.isChunked = chunked;
        }
        rflags.isNoReply = noReply;
        // Bits of mask above the low byte reach the peer's listener only in the raw flags value,
        // since readMessage decodes just the low 8 bits.
        header.putInt(8, mask or rflags.flags)
        // Three ints were put, so flip leaves the 12 header bytes to send.
        header.flip();
        try {
            // put blocks while 64 messages are queued. If the thread is interrupted, the message
            // is logged and dropped.
            queue.put(OutgoingMessage(header, body, rflags, cb))
        } catch (e: InterruptedException) {
            CoreLogger.log.warn("Message send interrupted")
        }
    }

    private fun closeQuietly(socket: SocketChannel?) {
        if (socket != null && socket.isOpen) {
            try {
                socket.close();
            } catch (e: IOException) {
                CoreLogger.log.warn("Error while closing the channel", e);
            }
        }
    }

    /**
     * Closing makes a read blocked in serve fail, which ends serve through its finally block.
     */
    fun close() {
        closeQuietly(_channel)
    }
}
