package com.garvivel.clock

import com.google.common.net.MediaType
import com.garvivel.database.ColumnValues
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Reader
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds key/value pairs in a hash map.
 */
open class Payload(capacity : Int) : ColumnValues {
    /**
     * Values may be null, so a null put stores the key with null instead of removing it.
     */
    val attributes: MutableMap<String, Any?> = HashMap(capacity)
    fun size(): Int {
        return attributes.size
    }

    override fun put(key: String, value: String?) {
        attributes[key] = value
    }

    override fun put(key: String, value: Int?) {
        attributes[key] = value
    }

    override fun put(key: String, value: Long?) {
        attributes[key] = value
    }

    override fun put(key: String, value: Boolean?) {
        attributes[key] = value
    }

    override fun put(key: String, value: ByteArray?) {
        attributes[key] = value
    }

    companion object {
        /**
         * Schedules a block action that will be executed only once.
         *
         * @param delay The delay, in millis, before executing the action.
         * @param action The action to run.
         */

        fun CoroutineScope.schedule(
            delay: Long,
            action: suspend () -> Unit
        ): Job {
            // Cancelling the returned Job during the delay prevents the action from running.
            return launch {
                delay(delay)
                action()
            }
        }

        /**
         * Schedules an action that will be run at a fixed rate.
         *
         * @param initial The initial delay, in millis, before executing the first action.
         * @param period The rate, in millis, that actions will be run at after that.
         * @param action The action to run.
         */
        fun CoroutineScope.scheduleAtFixedRate(
            initial: Long,
            period: Long,
            action: suspend () -> Unit
        ): Job {
            return launch {
                delay(initial)
                // The loop stops after cancellation, since delay also throws when its Job is
                // cancelled.
                while (isActive) {
                    action()
                    delay(period)
                }
            }
        }

        /**
         * Reads all bytes from an input stream and closes the stream.
         */
        @Throws(IOException::class)
        fun readBytes(stream: InputStream, autoclose: Boolean): ByteArray {
            // The stream is always closed, and the whole content is held in memory.
            val copyStream = ByteArrayOutputStream()
            copyStream(stream, copyStream, Int.MAX_VALUE, true)
            return copyStream.toByteArray()
        }

        /**
         * Copies input stream into an output stream.
         *
         * @param stream The input stream to be copied.
         * @param output The output stream to copy to.
         * @param autoclose Ignored; the input stream is always closed.
         *
         * @return The number of bytes copied.
         *
         * @throws IOException
         */
        @Throws(IOException::class)
        fun copyStream(stream: InputStream, output: OutputStream, autoclose: Boolean): Int {
            return copyStream(stream, output, Int.MAX_VALUE, true)
        }

        @Throws(IOException::class)
        private fun copyStream(stream: InputStream, output: OutputStream, maxBytes: Int, autoclose: Boolean): Int {
            // A limit of zero or less means no limit.
            val max = if (maxBytes > 0) maxBytes else Int.MAX_VALUE
            var total = 0
            try {
                val buffer = ByteArray(4096)
                // Each read asks only for what remains under the limit. For example, a limit of
                // 5000 reads 4096 bytes, then 904.
                var bytesToRead = if (max < 4096) max else 4096
                while (total < max) {
                    val read = stream.read(buffer, 0, bytesToRead)
                    // A read of 0 bytes is not end-of-stream, so the loop continues.
                    if (read < 0) {
                        // end-of-stream is -1;
                        break
                    }
                    total += read
                    output.write(buffer, 0, read)
                    bytesToRead = if (max - total < 4096) max - total else 4096
                }
            } finally {
                if (autoclose) {
                    stream.close()
                }
            }
            return total
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readText(stream: InputStream, encoding: Charset, autoclose: Boolean): String {
            // The reader is always closed, which also closes the stream.
            val br = BufferedReader(InputStreamReader(stream, encoding))
            return readText(br, true)
        }

        @Throws(IOException::class)
        fun readText(reader: Reader, autoclose: Boolean): String {
            val buffer = CharArray(4096)
            var bytesRead: Int
            val sb = StringBuilder()
            try {
                while (reader.read(buffer).also { bytesRead = it } >= 0) {
                    sb.append(buffer, 0, bytesRead)
                }
            } finally {
                if (autoclose) {
                    reader.close()
                }
            }
            return sb.toString()
        }

        /**
         * Reads two bytes off the input stream and builds off them a short.
         * Reads the high byte first.
         *
         * @return An int that ranges from 0 to 2^16 - 1.
         *
         * @exception EOFException when the underlying stream doesn't have enough bytes to read.
         */
        @Throws(IOException::class)
        fun readShort(stream: InputStream): Int {
            val ch1 = stream.read()
            val ch2 = stream.read()
            // The infix or binds tighter than <, so this checks both bytes together. A -1 from
            // either read makes the result negative.
            if (ch1 or ch2 < 0) {
                throw EOFException("not enough data to read an short")
            }
            // The high byte comes first. For example, 0x12 followed by 0x34 gives 0x1234 = 4660.
            return (ch1 shl 8) + ch2
        }

        @Throws(IOException::class)
        fun readInt(stream: InputStream): Int {
            val ch1 = stream.read()
            val ch2 = stream.read()
            val ch3 = stream.read()
            val ch4 = stream.read()
            if (ch1 or ch2 or ch3 or ch4 < 0) {
                throw EOFException("not enough data to read an int")
            }
            // This is big-endian. A first byte of 0x80 or more yields a negative Int.
            return (ch1 shl 24) + (ch2 shl 16) + (ch3 shl 8) + ch4
        }

        /**
         * Returns the index where the first occurrence of [pattern] starts or -1.

         * Note: solution is not optimal.
         * Be aware of performance overhead when pattern or data are a large.
         */
        fun indexOfBytes(data: ByteArray, pattern: ByteArray, offset: Int, dataSize: Int): Int {
            if (pattern.isEmpty() || dataSize <= 0) {
                return -1
            }
            // dataSize counts the bytes from offset onward. When the pattern is longer than that,
            // last < offset and the loop does not run. For example, offset 2, dataSize 10 and a
            // 3-byte pattern check i = 2..9.
            val last = dataSize - pattern.size + offset
            for (i in offset..last) {
                var matching = true
                for (j in pattern.indices) {
                    if (pattern[j] != data[i + j]) {
                        matching = false
                        break
                    }
                }
                if (matching) {
                    return i
                }
            }
            return -1
        }

        fun MediaType.isJavascript(): Boolean {
            return subtype().equals("javascript", ignoreCase = true)
        }

        fun MediaType.isTextLike(): Boolean {
            // Only HTML and XHTML count here, not every text type.
            return `is`(MediaTypes.htmlType) || `is`(MediaTypes.xhtmlType)
        }

        fun MediaType.isJsonLike(): Boolean {
            return `is`(MediaTypes.jsonType)
        }

        fun MediaType.isText(): Boolean {
            return `is`(MediaType.ANY_TEXT_TYPE)
        }
    }
}
