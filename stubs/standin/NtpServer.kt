/*
 * Stand-in for the NTP server the service asks for the time (pool.ntp.org): it answers NTP client
 * requests on a loopback UDP port with this machine's clock, shifted by an offset if one is given.
 *
 * Run: java -cp <classes and dependencies> standin.NtpServerKt [--port N] [--offset MILLIS]
 * The service then takes -Dgarvivel.ntp.host=127.0.0.1 -Dgarvivel.ntp.port=N
 */
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import kotlin.concurrent.thread

class NtpServer(port: Int, private val offsetMillis: Long = 0) {
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())

    val port: Int get() = socket.localPort

    fun start(): NtpServer = apply {
        thread(isDaemon = true, name = "ntp-stand-in") {
            val buffer = ByteArray(48)
            while (!socket.isClosed) {
                val request = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(request)
                } catch (e: SocketException) {
                    break
                }
                val received = System.currentTimeMillis() + offsetMillis
                // Only the first two bytes and the three timestamps are set. Root delay, root
                // dispersion, reference id and reference timestamp stay zero, whereas a real NTP
                // server fills them in from the state of its own clock.
                val reply = ByteArray(48)
                reply[0] = 0x24 // no leap warning, version 4, server mode
                reply[1] = 1 // stratum 1
                System.arraycopy(buffer, 40, reply, 24, 8) // the client's transmit time, as originate time
                putTime(reply, 32, received)
                putTime(reply, 40, System.currentTimeMillis() + offsetMillis)
                socket.send(DatagramPacket(reply, reply.size, request.socketAddress))
            }
        }
    }

    fun stop() = socket.close()

    private fun putTime(buffer: ByteArray, offset: Int, millis: Long) {
        val seconds = millis / 1000 + 2208988800L
        val fraction = (millis % 1000 shl 32) / 1000
        for (i in 0 until 4) buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
        for (i in 0 until 4) buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
    }
}

fun main(args: Array<String>) {
    var port = 1123
    var offset = 0L
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args[++i].toInt()
            "--offset" -> offset = args[++i].toLong()
        }
        i++
    }
    val server = NtpServer(port, offset).start()
    println("NTP stand-in on 127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
