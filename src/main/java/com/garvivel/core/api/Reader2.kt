package com.garvivel.core.api

import java.io.Closeable
import java.io.IOException
import java.nio.channels.ReadableByteChannel
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

/**
 * Decodes the values Writer2 produces, in the same order they were written. Nullable fields are
 * checked for the nil that Writer2 writes for null.
 */
class Reader2(input: ReadableByteChannel) : Closeable {
    private val _unpacker: org.b.a.n = ReaderDefaults.DEFAULT_CONFIG.a(input)

    private fun consumeNil(): Boolean {
        if (_unpacker.a() == org.b.a.a_2.NIL) {
            _unpacker.b();
            return true
        }
        return false
    }

    fun hasNext(): Boolean = _unpacker.c()

    fun readInt(): Int = _unpacker.d();

    fun readLong(): Long = _unpacker.e();

    fun string(): String = _unpacker.f();

    fun readNullableString(): String? {
        if (consumeNil()) return null;
        return string()
    }

    fun readTimeZone(): TimeZone = TimeZone.getTimeZone(string());

    fun readLocale(): Locale {
        return Locale.forLanguageTag(string())
    }

    /**
     * Expects a count of 3 followed by year, month and day, as written by Writer2.writeLocalDate.
     * LocalDate.of throws on out-of-range parts, such as month 13.
     */
    fun readLocalDate(): LocalDate? {
        if (consumeNil()) return null
        val m = _unpacker.g();
        if (m != 3) throw IOException("corrupted local date value.")
        val values = IntArray(m) { _unpacker.d() }
        return LocalDate.of(values[0], values[1], values[2])
    }

    /**
     * Matches on the ordinal, so both sides need the same constant order.
     */
    fun <T : Enum<T>> readEnum(type: Class<T>): T = EnumCodec.fromOrdinal(_unpacker.d(), type);

    override fun close() {
        _unpacker.close()
    }

    fun <T> readList(factory: (Reader2) -> T): List<T> {
        val s = _unpacker.g()
        val r = ArrayList<T>()
        repeat(s) {
            r.add(factory(this))
        }
        return r
    }
}
