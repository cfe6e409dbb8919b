/*
 * Holds the writer mappings for child settings, applications and profile summaries, and the reader
 * that decodes tagged profiles.
 */
package com.garvivel.admin.sync.model

import com.garvivel.clock.CalendarDate
import com.garvivel.database.DatabaseUtil
import com.garvivel.kill.TimeSettings
import com.garvivel.schedule.Weekday
import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Writer2 as BodyWriter
import com.garvivel.data.model.Application
import com.garvivel.data.model.Gender
import com.garvivel.data.model.Settings
import com.garvivel.model2.ChildProfile
import com.garvivel.model2.LabeledItem
import com.garvivel.model2.ReferenceProfile
import com.garvivel.model2.ProfileSummary
import com.garvivel.model2.SharedProfile

// Settings mappings

internal fun BodyWriter.writeSettings(s: Settings): BodyWriter {
    val profile = s.profile
    // Fields are written name, then a null string, then gender, so the null slot must stay in
    // place for readers.
    writeString(profile.name)
            .writeString(null)
            .writeEnum(profile.gender)
    // A missing birth date is written as a null local date.
    writeLocalDate(profile.birthDate?.let(CalendarDate::toLocalDate))
            .writeTimeZone(profile.timeZone)
            .writeLocale(profile.locale)
    val webFilter = s.webFilter
    writeEnum(webFilter.filterMode)
            .writeBoolean(webFilter.downloadBlocked)
    // Applications are written from the items map's values, each through application.
    writeList(s.items.values, BodyWriter::application)
    return this
}

fun BodyWriter.application(app: Application): BodyWriter {
    // As in writeSettings, a null string fills the second field, between displayName and
    // identifier.
    val writer = writeString(app.displayName).writeString(null).writeString(app.identifier)
    // Apps without time settings are written with TimeSettings.DEFAULT, so every app writes one
    // quota per Weekday value.
    val timeSettings = app.timeSettings ?: TimeSettings.DEFAULT
    // one quota per calendar window, then the time slots flag
    for (window in Weekday.values()) {
        writer.writeLong(timeSettings.getQuota(window).toLong())
    }
    writer.writeBoolean(timeSettings.slotsEnabled)
    return this
}

// Settings and profiles

fun BodyWriter.profile(item: ProfileSummary): BodyWriter {
    // Writes uuid, name and gender, in that order.
    writeString(item.uuid)
            .writeString(item.name)
            .writeEnum(item.gender)
    return this
}

fun BodyReader.toProfile(): LabeledItem {
    // A leading int tag picks the profile type. 0 reads one string, 1 reads a shared profile, 2
    // reads a child profile, and any other tag fails.
    return when (readInt()) {
        0 -> ReferenceProfile(readString())
        1 -> SharedProfile(readString(), readString(), readLocale(), readTimeZone())
        2 -> ChildProfile(readString(), readString(), readEnum(Gender::class.java),
                readLocalDate()?.let { CalendarDate(it.year, it.month.value, it.dayOfMonth) }, readLocale(), readTimeZone())
        else -> DatabaseUtil.fail("unreachable statement")
    }
}
