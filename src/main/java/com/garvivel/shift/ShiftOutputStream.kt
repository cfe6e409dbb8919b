/*
 * Wraps an output stream, adds a fixed shift to every byte, and forwards flush and close.
 */
package com.garvivel.shift

import java.io.OutputStream

class ShiftOutputStream(private val out: OutputStream, private val shift: Byte) : OutputStream() {

    override fun write(b: Int) {
        // The target keeps only the low 8 bits, so byte 0xFE with shift 5 is written as 0x03.
        out.write(b + shift)
    }

    override fun write(b: ByteArray) {
        write(b, 0, b.size)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off + len <= b.size) {
            for (i in off until off + len) {
                write(b[i].toInt())
            }
        } else {
            throw IndexOutOfBoundsException("invalid offset and length")
        }
    }

    override fun flush() {
        out.flush()
    }

    override fun close() {
        out.close()
    }
}
