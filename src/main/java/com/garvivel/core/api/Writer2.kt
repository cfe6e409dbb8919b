/*
 * Encodes values as MessagePack to a channel in a fluent style, each method returning this for
 * chaining. Null arguments become a nil value that Reader2 detects; time zones and locales are
 * written as their ID or language tag, dates as a three-int array and enums as ordinals. The
 * packer buffers output, so close must be called for the bytes to reach the channel.
 */
package com.garvivel.core.api

import java.io.Closeable
import java.nio.channels.WritableByteChannel
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

class Writer2(out: WritableByteChannel) : Closeable {

    private val packer = WriterDefaults.config.newPacker(out)

    fun writeNil(): Writer2 {
        packer.packNil()
        return this
    }

    fun writeBoolean(value: Boolean): Writer2 {
        packer.packBoolean(value);
        return this
    }

    fun writeInt(value: Int): Writer2 {
        packer.packInt(value);
        return this
    }

    fun writeLong(value: Long): Writer2 {
        packer.packLong(value);
        return this
    }

    fun  writeString(value: String?): Writer2 {
        if (value == null) packer.packNil() else packer.packString(value)
        return this
    }

    fun writeTimeZone(tz: TimeZone?): Writer2 {
        if (tz == null) packer.packNil()
        else packer.packString(tz.id)
        return this
    }

    fun writeLocalDate(local: LocalDate?): Writer2 {
        if (local == null) packer.packNil()
        else {
            // Year, month and day follow a 3-element array header, the exact size readLocalDate
            // checks for.
            val a = intArrayOf(local.year, local.monthValue, local.dayOfMonth)
            packer.packArrayHeader(a.size)
            a.forEach { packer.packInt(it) }
        }
        return this
    }

    fun writeLocale(locale: Locale?): Writer2 {
        if (locale == null) packer.packNil()
        else writeString(locale.toLanguageTag())
        return this
    }

    fun writeBytes(bytes: ByteArray?): Writer2 {
        if (bytes == null) packer.packNil() else {
            packer.packBinaryHeader(bytes.size);
            // An empty array is written as a zero-length binary header with no payload.
            if (bytes.size > 0) packer.writePayload(bytes, 0, bytes.size);
        }
        return this
    }

    fun <T> writeList(collection: Collection<T>?, write: (Writer2, T) -> Writer2): Writer2 {
        if (collection == null) packer.packNil()
        else {
            packer.packArrayHeader(collection.size)
            // write must emit exactly one value per item, or the array header count will not match
            // what follows.
            collection.forEach { write(this, it) }
        }
        return this
    }

    fun <T : Enum<T>> writeEnum(e: T?): Writer2 {
        if (e == null ) packer.packNil()
        else packer.packInt(EnumCodec.toOrdinal(e))
        return this
    }

    override fun close() {
        packer.close();
    }
}
