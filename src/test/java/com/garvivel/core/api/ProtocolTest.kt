/*
 * Runs a client and a service over a real loopback socket, each side a Connection served on its
 * own daemon thread. The service records every request and notification in queues and replies with
 * the status whose ordinal is the request's subtype, echoing the text behind "re:". The client's
 * Dispatcher sends requests and hands replies to the callback given to send. The server accepts
 * only one connection per test instance and signals its end on closed, which lets the
 * malformed-frame tests check that the service closes the socket. The last test round-trips body
 * values through Writer2 and Reader2.
 */
package com.garvivel.core.api

import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.msgpack.core.MessagePack

class ProtocolTest {

    /**
     * Holds what onRequest received, including the responder, which is null when the sender asked
     * for no reply.
     */
    private class Request(val type: MessageType, val subtype: Int, val text: String?, val responder: Responder<ResponseStatus>?)

    /** the service side: answers a request with the status its subtype names and the text back */
    private class Service : Notifier() {
        val requests = LinkedBlockingQueue<Request>()
        val notifications = LinkedBlockingQueue<NotificationType>()

        override fun onRequest(type: MessageType, subtype: Int, reader: Reader2?, responder: Responder<ResponseStatus>?) {
            val text = reader?.readString()
            requests.put(Request(type, subtype, text, responder))
            // The subtype indexes ResponseStatus, so a client picks its reply status by sending
            // that status's ordinal.
            responder?.replyStatus(ResponseStatus.values()[subtype], { it.writeString("re:$text") })
        }

        override fun onNotification(notify: NotificationType) {
            notifications.put(notify)
        }
    }

    /** a client whose bodies are length-prefixed (chunked = false) or chunked (true) */
    private class Client(chunked: Boolean) :
        Dispatcher<MessageType, ResponseStatus>(MessageType::class.java, ResponseStatus::class.java, chunked) {
        /**
         * The client never handles incoming requests; its replies arrive through the callback
         * passed to send.
         */
        override fun dispatch(type: MessageType, subtype: Int, reader: Reader2?, responder: Responder<ResponseStatus>?) {}
    }

    /**
     * Port 0 lets the system pick a free port; clients connect through localAddress.
     */
    private val server: ServerSocketChannel = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
    private val service = Service()
    private val closed = LinkedBlockingQueue<Boolean>()

    init {
        thread(isDaemon = true) {
            val connection = Connection(server.accept())
            connection.listener = service
            try {
                // Blocks until the connection ends; any exception is swallowed so that closed is
                // always signalled afterwards.
                connection.serve(null)
            } catch (e: Exception) {
            }
            closed.put(true)
        }
    }

    @AfterTest
    fun close() = server.close()

    private fun connect(chunked: Boolean): Pair<Client, SocketChannel> {
        val socket = SocketChannel.open(server.localAddress)
        val client = Client(chunked)
        // The listener is set before serve starts, so no incoming message can arrive without a
        // listener.
        Connection(socket).also { it.listener = client; thread(isDaemon = true) { runCatching { it.serve(null) } } }
        return client to socket
    }

    /**
     * Waits up to 5 seconds and fails with an assertion instead of returning null.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("nothing arrived")

    @Test
    fun aRequestReachesItsHandlerAndTheReplyCarriesItsStatusAndBody() {
        val (client, _) = connect(chunked = false)
        val replies = LinkedBlockingQueue<Pair<ResponseStatus, String?>>()
        for (status in listOf(ResponseStatus.OK, ResponseStatus.NOT_SUPPORTED)) {
            client.send(MessageType.SETUP, status.ordinal, { it.writeString("hello") },
                { s, reader -> replies.put(s to reader?.readString()); true })
            val request = service.requests.next()
            assertEquals(MessageType.SETUP, request.type)
            assertEquals(status.ordinal, request.subtype)
            assertEquals("hello", request.text)
            assertEquals(status to "re:hello", replies.next())
        }
    }

    @Test
    fun aChunkedBodyIsReadWholeAndANotificationGetsNoResponder() {
        val (client, _) = connect(chunked = true)
        // The assertion checks that all 100,000 characters arrive as one string.
        val text = "x".repeat(100_000)
        client.send(MessageType.PROFILES, 0, { it.writeString(text) }, null)
        val request = service.requests.next()
        assertEquals(text, request.text)
        // A send without a reply callback reaches the service with no responder.
        assertNull(request.responder)

        client.send(MessageType.NOTIFICATION, NotificationType.LICENSE_STATUS.ordinal, null, null)
        assertEquals(NotificationType.LICENSE_STATUS, service.notifications.next())
    }

    private fun frame(magic: Int, flags: Int, vararg ints: Int): ByteBuffer =
        ByteBuffer.allocate(12 + 4 * ints.size).putInt(magic).putInt(7).putInt(flags).apply { ints.forEach { putInt(it) } }.flip()

    private fun assertClosedAfter(bytes: ByteBuffer) {
        val socket = SocketChannel.open(server.localAddress)
        socket.write(bytes)
        // The service side must end its serve loop, and the client then reads end of stream (-1).
        assertEquals(true, closed.next())
        assertEquals(-1, socket.read(ByteBuffer.allocate(16)))
    }

    @Test
    fun aWrongMagicClosesTheConnection() = assertClosedAfter(frame(0x12345678, 0))

    @Test
    fun aChunkedBodyPastTheSizeLimitClosesTheConnection() =
        assertClosedAfter(frame(0x73707032, (MessageType.NOTIFICATION.ordinal shl 16) or 0x07, 4 * 1024 * 1024 + 1))

    @Test
    fun bodyValuesRoundTrip() {
        val out = ByteArrayChannel()
        Writer2(out).use {
            it.writeString("text").writeString(null).writeInt(-7).writeLong(1L shl 40).writeBoolean(true)
                .writeEnum(ResponseStatus.NETWORK_ERROR).writeLocale(Locale.CANADA_FRENCH)
                .writeTimeZone(TimeZone.getTimeZone("Europe/Paris")).writeLocalDate(LocalDate.of(2012, 2, 29))
                .writeLocalDate(null).writeList(listOf("a", "b")) { w, s -> w.writeString(s) }
                .writeList(null as List<String>?) { w, s -> w.writeString(s) }
        }
        // Values have to be read back in exactly the order they were written.
        Reader2(Channels.newChannel(ByteArrayInputStream(out.toByteArray()))).use {
            assertEquals("text", it.readString())
            // The null written by writeString comes back through readNullableString.
            assertNull(it.readNullableString())
            assertEquals(-7, it.readInt())
            assertEquals(1L shl 40, it.readLong())
            assertTrue(it.readBoolean())
            assertEquals(ResponseStatus.NETWORK_ERROR, it.readEnum(ResponseStatus::class.java))
            assertEquals(Locale.CANADA_FRENCH, it.readLocale())
            assertEquals("Europe/Paris", it.readTimeZone().id)
            assertEquals(LocalDate.of(2012, 2, 29), it.readLocalDate())
            assertNull(it.readLocalDate())
            assertEquals(listOf("a", "b"), it.readList { r -> r.readString() })
            // The null list written above reads back as an empty list.
            assertEquals(emptyList(), it.readList { r -> r.readString() })
        }

        val bytes = ByteArrayChannel()
        Writer2(bytes).use { it.writeBytes(byteArrayOf(9, 8, 7)).writeBytes(null) }
        // writeBytes writes a MessagePack binary header and payload, and a null array as nil, so a
        // plain unpacker can read them.
        MessagePack.newDefaultUnpacker(bytes.toByteArray()).use {
            assertContentEquals(byteArrayOf(9, 8, 7), it.readPayload(it.unpackBinaryHeader()))
            assertTrue(it.tryUnpackNil())
        }
    }
}
