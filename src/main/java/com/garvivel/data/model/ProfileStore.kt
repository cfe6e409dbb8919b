/*
 * Persists one profile's settings in a Database and converts between model values and column
 * values: gender codes, colon-joined locales, time zone ids, and little-endian byte layouts for
 * time settings and extra time. openProfile and updateProfile both run the schema migration
 * through ProfileSchemaCallback before returning a new Settings handle bound to this store.
 * updateProfile writes a whole Settings object inside one transaction. The column update methods
 * write only the named properties of one row, and the insert and delete methods each wrap a batch
 * in their own transaction.
 */
package com.garvivel.data.model

import com.garvivel.clock.CalendarDate
import com.garvivel.database.Database
import com.garvivel.database.DatabaseUtil
import com.garvivel.database.Preferences
import com.garvivel.schedule.Weekday
import com.garvivel.schedule.Clock
import com.garvivel.schedule.DayQuotas
import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.kill.TimeSettings
import com.garvivel.kill.TimeSlots
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.TimeZone

class ProfileStore(
    _db: Database,
    val metadata: Preferences
): Closeable {

    internal val database = _db

    /**
     * Only codes 0 and 1 are known; null or any other code gives null, which is the inverse of
     * genderToCode.
     */
    fun genderFromCode(code: Int?): Gender? {
        return when(code) {
            0 -> Gender.GIRL
            1 -> Gender.BOY
            else -> null
        }
    }

    private fun genderToCode(gender: Gender?): Int? {
        return when(gender) {
            Gender.GIRL -> 0
            Gender.BOY -> 1
            null -> null
        }
    }

    /**
     * Country and variant are kept even when empty, so Locale("de", "CH") becomes "de:CH:" and
     * Locale("fr") becomes "fr::".
     */
    internal fun localeToString(locale: Locale?): String? {
        return if (locale != null) "${locale.language}:${locale.country ?: ""}:${locale.variant ?: ""}" else null
    }

    internal fun timeZoneToString(timeZone: TimeZone?): String? {
        return timeZone?.id
    }

    /**
     * Used for the birthDate column; the date is stored as its toString text.
     */
    private fun timeSettingsToString(v: CalendarDate?): String? {
        return v?.toString()
    }

    /**
     * Kotlin's split keeps trailing empty parts, so "fr::" yields three parts and round-trips; a
     * string with any other number of colons gives null.
     */
    fun parseLocale(locale: String?): Locale? {
        val split = locale?.split(':') ?: return null
        return if (split.size == 3) Locale(split[0], split[1], split[2]) else null
    }
    /**
     * TimeZone.getTimeZone returns GMT for an id it does not recognise, so only null input gives
     * null.
     */
    fun parseTimeZone(tzId: String?): TimeZone? {
        return if (tzId != null) TimeZone.getTimeZone(tzId) else null
    }

    /**
     * Layout is one flag byte (bit 0 = enabled, bit 1 = quotas present), then one little-endian
     * short per Weekday, then a second flag byte and the slot bytes. A null array gives
     * default settings, and a truncated one throws BufferUnderflowException.
     */
    fun decodeTimeSettings(bytes: ByteArray?): TimeSettings {
        if (bytes == null) return TimeSettings()
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        val flags = buffer.get().toInt()
        // Bit 0 is read independently of bit 1, so quotas can be enabled while none are stored.
        val quotasEnabled = (flags and 1) != 0
        val quotas = DayQuotas()
        // Without bit 1 the quotas stay a fresh DayQuotas; the shorts are read in Weekday
        // declaration order, the same order encodeTimeSettings writes them.
        if (flags and 0x02 != 0) for (window in Weekday.values()) {
            quotas.setQuota(window, buffer.getShort().toInt())
        }

        val flags2 = buffer.get().toInt()
        val slotsEnabled = (flags2 and 0x1) != 0
        // The buffer is handed over positioned just after the second flag byte, so TimeSlots reads
        // the slot bytes from there; with bit 1 clear it gets null.
        val slots = TimeSlots(if (flags2 and 0x02 != 0) buffer else null)

        return TimeSettings(quotasEnabled, quotas, slotsEnabled, slots)
    }

    /**
     * Reads the 12-byte layout of encodeExtraTime, a little-endian long of seconds followed by an
     * int count; a shorter array throws BufferUnderflowException.
     */
    fun decodeExtraTime(bytes: ByteArray?): ExtraTime? {
        if (bytes == null) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val seconds = buffer.getLong()
        val cnt = buffer.getInt()
        return ExtraTime(seconds, cnt)
    }

    // layout: quota flags, optional per-window quotas, slot flags, optional slot bytes
    private fun encodeTimeSettings(timeSettings: TimeSettings) : ByteArray {
        // 38 bytes hold two flag bytes, at most 22 slot bytes and 14 quota bytes (seven shorts);
        // writing past that throws BufferOverflowException.
        val buffer = ByteBuffer.wrap(ByteArray(38)).order(ByteOrder.LITTLE_ENDIAN)

        var flags = if (timeSettings.quotasEnabled) 0x1 else 0
        // Empty quotas leave bit 1 clear and write no shorts, so decoding rebuilds a default
        // DayQuotas while the enabled bit still survives.
        if (timeSettings.isQuotasEmpty) {
            buffer.put(flags.toByte())
        } else {
            flags = flags or 0x02
            buffer.put(flags.toByte())
            for (day in Weekday.values()) {
                // toShort keeps only the low 16 bits, so a quota of 40000 would be stored as
                // -25536.
                buffer.putShort(timeSettings.getQuota(day).toShort())
            }
        }

        flags = if (timeSettings.slotsEnabled) 0x1 else 0
        if (timeSettings.isSlotsEmpty) {
            buffer.put(flags.toByte())
        } else {
            flags = flags or 0x02
            buffer.put(flags.toByte())
            val ts = timeSettings.slots.toByteArray()
            // The assert is checked only when JVM assertions are enabled.
            assert(ts.size <= 22)
            buffer.put(ts)
        }

        // flip sets the limit to the bytes written and the position to zero, so remaining is the
        // encoded length; with no quotas and no slots the result is 2 bytes.
        buffer.flip()
        return buffer.array().copyOfRange(0, buffer.remaining())
    }

    /**
     * A null extra time stays null, so null is written to the column; otherwise the result always
     * has 12 bytes.
     */
    private fun encodeExtraTime(extraTime: ExtraTime?) : ByteArray? {
        if (extraTime == null) return null
        val buffer = ByteBuffer.wrap(ByteArray(12)).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(extraTime.seconds)
        buffer.putInt(extraTime.count)
        return buffer.array()
    }

    /**
     * The migration to schema version 4 runs on every open and update; guid matters only when the
     * tables are first created, because onCreate uses it for the profile row.
     */
    private fun ensureTable(guid: String) {
        DatabaseUtil.migrate(database, 4, ProfileSchemaCallback(guid, this))
    }

    fun openProfile(identifier: String, clock: Clock?, listener: ((items: List<TimedEntity>) -> Unit)?) : Settings {
        ensureTable(identifier)
        return createProfileHandle(identifier, clock, listener)
    }

    /**
     * setTransactionSuccessful is reached only if every write returns without throwing, and
     * endTransaction runs in every case.
     */
    fun updateProfile(s: Settings, clock: Clock?, listener: ((items: List<TimedEntity>) -> Unit)?) : Settings {
        ensureTable(s.identifier)
        database.beginTransaction()
        try {
            // The property name "timeZone" is mapped to the "timezone" column inside
            // updateProfileColumns.
            updateProfileColumns(s.profile, listOf("displayName", "gender", "birthDate", "locale", "timeZone"))
            updateFilterColumns(s.webFilter, listOf("filterMode", "downloadBlocked"))
            // Applications and phone numbers go through insert, not upsert, and empty maps are
            // skipped.
            if (s.items.isNotEmpty()) insertApplications(s.items.values)
            if (s.widgets.isNotEmpty()) insertPhoneNumbers(s.widgets.values)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return createProfileHandle(s.identifier, clock, listener)
    }

    /**
     * Each call builds a new Settings with its own ProfileSyncAction for the same store and guid.
     */
    private fun createProfileHandle(guid: String, clock: Clock?, listener: ((items: List<TimedEntity>) -> Unit)?): Settings {
        return Settings(guid, clock, this, listener, ProfileSyncAction(this, guid))
    }

    /**
     * Closes the database passed to the constructor.
     */
    override fun close() {
        database.close()
    }

    /**
     * Unknown property names are ignored, and the row is matched by the profile's identifier, so
     * only the listed columns change.
     */
    fun updateProfileColumns(item: ProfileSettings, props: Collection<String>) {
        val values = database.newValues(props.size)
        props.forEach { column ->
            when (column) {
                "displayName" -> values.put(column, item.name)
                "gender" -> values.put(column, genderToCode(item.gender))
                "birthDate" -> values.put(column, timeSettingsToString(item.birthDate))
                "locale" -> values.put(column, localeToString(item.locale))
                "timeZone" -> values.put("timezone", timeZoneToString(item.timeZone))
                else -> {}
            }
        }
        database.upsert("profile", values, "identifier = ?", arrayOf(item.identifier))
    }

    fun updateFilterColumns(item: WebFilter, props: Collection<String>) {
        val values = database.newValues(props.size)
        props.forEach { column ->
            when (column) {
                "filterMode" -> values.put("webfilterMode", item.filterMode.ordinal)
                "downloadBlocked" -> values.put("downloadFilterEnabled", item.downloadBlocked)
                else -> {}
            }
        }
        database.upsert("profile", values, "identifier = ?", arrayOf(item.identifier))
    }

    /**
     * This uses the same field-to-column mapping as insertApplications.
     */
    fun updateApplicationColumns(item: Application, props: Collection<String>) {
        val values = database.newValues(props.size)
        // A null timeSettings is written as the encoding of TimeSettings.DEFAULT and never as
        // null, while a null extraTime is written as null.
        props.forEach { column ->
            when (column) {
                "displayName" -> values.put(column, item.displayName)
                "blocked" -> values.put(column, item.blocked)
                "timeSettings" -> values.put(column, encodeTimeSettings(item.timeSettings ?: TimeSettings.DEFAULT))
                "extraTime" -> values.put(column, encodeExtraTime(item.extraTime))
                else -> {}
            }
        }
        database.upsert("application", values, "identifier=?", arrayOf(item.identifier))
    }

    /**
     * "label" stores item.label and "displayName" stores item.displayName, the same mapping as
     * insertPhoneNumbers.
     */
    fun updatePhoneNumberColumns(item: PhoneNumber, props: Collection<String>) {
        val values = database.newValues(props.size)
        props.forEach { column ->
            when (column) {
                "label" -> values.put(column, item.label)
                "blocked" -> values.put(column, item.blocked)
                "displayName" -> values.put(column, item.displayName)
                else -> {}
            }
        }
        database.upsert("phonenumber", values, "identifier=?", arrayOf(item.identifier))
    }

    fun insertApplications(inserted: Collection<Application>) {
        // One values object is reused for every row; all five columns are overwritten for each
        // item before its insert.
        val values = database.newValues(6)
        database.beginTransaction()
        try {
            inserted.onEach { item ->
                values.put("identifier", item.identifier)
                values.put("displayName", item.displayName)
                values.put("blocked", item.blocked)
                values.put("timeSettings", encodeTimeSettings(item.timeSettings ?: TimeSettings.DEFAULT))
                values.put("extraTime", encodeExtraTime(item.extraTime))
                database.insert("application", values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * There is one delete per item by identifier inside a single transaction; an empty collection
     * commits an empty transaction.
     */
    fun deleteApplications(removed: Collection<Application>) {
        database.beginTransaction()
        try {
            removed.onEach { item ->
                database.delete("application", "identifier=?", arrayOf(item.identifier))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun insertPhoneNumbers(inserted: Collection<PhoneNumber>) {
        // As in insertApplications, the reused values object has all four columns overwritten for
        // each item.
        val values = database.newValues(6)
        database.beginTransaction()
        try {
            inserted.onEach { item ->
                values.put("identifier", item.identifier)
                values.put("displayName", item.displayName)
                values.put("blocked", item.blocked)
                values.put("label", item.label)
                database.insert("phonenumber", values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun deletePhoneNumbers(removed: Collection<PhoneNumber>) {
        database.beginTransaction()
        try {
            removed.onEach { item ->
                database.delete("phonenumber", "identifier=?", arrayOf(item.identifier))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

}
