/*
 * Writes every byte value through ShiftOutputStream with a shift of 13, then checks that
 * ShiftInputStream with the same shift restores them all, read first as a 100-byte array, then one
 * byte at a time, then -1 at the end.
 */
package com.garvivel.shift

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class ShiftStreamsTest {

    @Test
    fun whatTheOutputStreamWritesTheInputStreamReadsBack() {
        val original = ByteArray(256) { it.toByte() }
        val shifted = ByteArrayOutputStream()
        ShiftOutputStream(shifted, 13).use { it.write(original) }

        val bytes = shifted.toByteArray()
        assertEquals(13, bytes[0].toInt())
        // 250 plus 13 is 263, which wraps past 255 to 7.
        assertEquals(7, bytes[250].toInt())

        val input = ShiftInputStream(ByteArrayInputStream(bytes), 13)
        val head = ByteArray(100)
        assertEquals(100, input.read(head))
        val tail = generateSequence { input.read().takeIf { it != -1 }?.toByte() }.toList()
        assertContentEquals(original, head + tail)
        assertEquals(-1, input.read(ByteArray(4)))
    }
}
