/*
 * Decodes MessagePack values from a channel in the layouts Writer2 produces, one value per call,
 * so fields must be read in the order they were written. Nullable fields are found by peeking for
 * nil and consuming it before the regular decoder runs. A local date is a three-element int array
 * of year, month and day, and an enum is its ordinal.
 */
package com.garvivel.core.api

import java.io.Closeable
import java.io.IOException
import java.nio.channels.ReadableByteChannel
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import org.msgpack.core.MessageFormat
import org.msgpack.core.MessageUnpacker

class Reader2(input: ReadableByteChannel) : Closeable {
    private val _unpacker: MessageUnpacker = ReaderDefaults.DEFAULT_CONFIG.newUnpacker(input)

    /**
     * Peeks at the next format and consumes it only if it is nil, so a following read still sees a
     * non-nil value intact.
     */
    private fun consumeNil(): Boolean {
        if (_unpacker.nextFormat == MessageFormat.NIL) {
            _unpacker.unpackNil();
            return true
        }
        return false
    }

    fun hasNext(): Boolean = _unpacker.hasNext()

    fun readBoolean(): Boolean = _unpacker.unpackBoolean()

    fun readInt(): Int = _unpacker.unpackInt();

    fun readLong(): Long = _unpacker.unpackLong();

    fun readString(): String = _unpacker.unpackString();

    fun readNullableString(): String? {
        if (consumeNil()) return null;
        return readString()
    }

    /**
     * An unknown ID is not rejected, since TimeZone.getTimeZone falls back to GMT.
     */
    fun readTimeZone(): TimeZone = TimeZone.getTimeZone(readString());

    fun readLocale(): Locale {
        return Locale.forLanguageTag(readString())
    }

    fun readLocalDate(): LocalDate? {
        if (consumeNil()) return null
        val m = _unpacker.unpackArrayHeader();
        if (m != 3) throw IOException("corrupted local date value.")
        val values = IntArray(m) { _unpacker.unpackInt() }
        return LocalDate.of(values[0], values[1], values[2])
    }

    fun <T : Enum<T>> readEnum(type: Class<T>): T = EnumCodec.fromOrdinal(_unpacker.unpackInt(), type);

    override fun close() {
        _unpacker.close()
    }

    /**
     * factory receives this reader and must consume exactly one element's values per call, or
     * later elements are misread.
     */
    fun <T> readList(factory: (Reader2) -> T): List<T> {
        // Writer2.writeList writes nil for a null collection, read here as an empty list.
        if (consumeNil()) return emptyList()
        val s = _unpacker.unpackArrayHeader()
        val r = ArrayList<T>()
        repeat(s) {
            r.add(factory(this))
        }
        return r
    }
}
