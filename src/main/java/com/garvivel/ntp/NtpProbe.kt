/*
 * Sends one NTP request over UDP and turns the reply into a corrected wall time, paired with the
 * local elapsed-clock reading taken when the reply arrived. query resolves the host and hands off
 * to exchange. exchange writes the send time into a 48-byte buffer and reads the reply into the
 * same buffer. It then validates the reply header through checkReply and derives the clock offset.
 * Both properties change only when query returns true.
 */
package com.garvivel.ntp

import com.garvivel.clock.ElapsedClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Arrays

class NtpProbe {

    /**
     * Corrected wall time in epoch milliseconds at the moment the reply arrived; it stays 0 until
     * a query succeeds.
     */
    var serverTime = 0L
        private set
    /**
     * ElapsedClock reading taken when the reply arrived, which is the base that NtpSync adds its
     * offset to.
     */
    var receiveTime = 0L
        private set

    fun query(host: String, timeout: Int) : Boolean {
        val address: InetAddress
        try {
            address = InetAddress.getByName(host)
        } catch (e: Exception) {
            return false
        }
        // The port comes from the garvivel.ntp.port system property and defaults to 123.
        return exchange(address, Integer.getInteger("garvivel.ntp.port", 123), 10000)
    }

    private fun exchange(address: InetAddress, port: Int, timeout: Int) : Boolean {
        var response = false
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            socket.soTimeout = timeout
            val buffer = ByteArray(48)
            val requestPacket = DatagramPacket(buffer, buffer.size, address, port)
            buffer[0] = 0x1B
            val requestTime = System.currentTimeMillis()
            val requestTicks = ElapsedClock.elapsedMillis()
            val requestMillis = requestTime

            if (requestMillis == 0L) {
                Arrays.fill(buffer, 40, 48, 0.toByte())
            } else {
                // Splits the send time, so 1700000000123 becomes 1700000000 s and 123 ms, then
                // moves the seconds onto the NTP scale by the same constant that readTimestamp
                // subtracts.
                val seconds = requestMillis / 1000
                val fraction = requestMillis - seconds * 1000
                val time = seconds + 2208988800L
                buffer[40] = (time shr 24).toByte()
                buffer[41] = (time shr 16).toByte()
                buffer[42] = (time shr 8).toByte()
                buffer[43] = time.toByte()
                // Scales milliseconds to a 32-bit binary fraction, so 500 ms gives 0x80000000.
                val t = (fraction shl 32) / 1000
                buffer[44] = (t shr 24).toByte()
                buffer[45] = (t shr 16).toByte()
                buffer[46] = (t shr 8).toByte()
                buffer[47] = (Math.random() * 255.0).toInt().toByte()
            }

            socket.send(requestPacket)
            val responsePacket = DatagramPacket(buffer, buffer.size)
            socket.receive(responsePacket)
            val responseTicks = ElapsedClock.elapsedMillis()
            // The arrival time is derived from elapsed ticks, so a change to the wall clock during
            // the exchange cannot skew it.
            val responseTime = requestTime + (responseTicks - requestTicks)

            val leap = buffer[0].toInt() shr 6 and 0x3
            val mode = buffer[0].toInt() and 0x7
            val stratum = buffer[1].toInt() and 0xff
            val originateTime = readTimestamp(buffer, 24)
            val receiveTime = readTimestamp(buffer, 32)
            val transmitTime = readTimestamp(buffer, 40)

            checkReply(leap, mode, stratum, transmitTime)

            // With originate 1000, server receive 1600, server transmit 1610 and arrival 1050, the
            // offset is (600 + 560) / 2 = 580, so serverTime becomes 1630.
            val clockOffset = (receiveTime - originateTime + (transmitTime - responseTime)) / 2
            this.serverTime = responseTime + clockOffset
            this.receiveTime = responseTicks
            response = true
        } catch (e: Exception) {
            // a failed exchange is reported as false
        } finally {
            if (socket != null) {
                socket.close()
            }
        }

        return response
    }

    private fun readUnsignedInt(buffer: ByteArray, offset: Int): Long {
        var b0 = buffer[offset].toLong()
        var b1 = buffer[offset + 1].toLong()
        var b2 = buffer[offset + 2].toLong()
        var b3 = buffer[offset + 3].toLong()
        // Undoes sign extension: byte -1 becomes 127 + 128 = 255, so the combined result is never
        // negative.
        b0 = if (b0 and 0x80L == 0x80L) (b0 and 0x7FL) + 0x80L else b0
        b1 = if (b1 and 0x80L == 0x80L) (b1 and 0x7FL) + 0x80L else b1
        b2 = if (b2 and 0x80L == 0x80L) (b2 and 0x7FL) + 0x80L else b2
        b3 = if (b3 and 0x80L == 0x80L) (b3 and 0x7FL) + 0x80L else b3
        return (b0 shl 24) + (b1 shl 16) + (b2 shl 8) + b3
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsignedInt(buffer, offset)
        val fraction = readUnsignedInt(buffer, offset + 4)
        // An all-zero timestamp stays 0, which checkReply rejects; otherwise a fraction of
        // 0x80000000 adds 500 ms.
        return if (seconds == 0L && fraction == 0L) 0 else (seconds - 2208988800L) * 1000 + (fraction * 1000L) / 0x100000000L
    }

    companion object {
        // rejects replies from unsynchronized or misbehaving servers
        private fun checkReply(leap: Int, mode: Int, stratum: Int, transmitTime: Long) {
            if (leap == 3 || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15 || transmitTime == 0L) {
                throw IllegalStateException("invalid NTP reply")
            }
        }
    }
}
