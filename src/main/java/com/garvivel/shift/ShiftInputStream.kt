/*
 * Wraps an input stream and subtracts a fixed shift from every byte. With the same shift this
 * undoes ShiftOutputStream's addition, since both work modulo 256.
 */
package com.garvivel.shift

import java.io.InputStream

class ShiftInputStream(
        private val in_: InputStream,
        private val shift: Byte) : InputStream() {

    override fun read(): Int {
        val b = in_.read()
        return if (b == -1) -1 else toUnsigned(b - shift)
    }

    override fun read(b: ByteArray) = read(b, 0, b.size)

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off + len > b.size) {
            throw IndexOutOfBoundsException("invalid offset and length")
        }
        for (i in 0 until len) {
            val x = in_.read()
            if (x == -1) {
                // A partial read returns the number of bytes copied so far; -1 comes only when the
                // stream ends before the first byte.
                return if (i > 0) i else -1
            }
            b[off + i] = (x - shift).toByte()
        }
        return len
    }

    companion object {
        // brings the shifted value back into the 0..255 range expected from read()
        private fun toUnsigned(value: Int): Int = value and 0xff
    }

}
