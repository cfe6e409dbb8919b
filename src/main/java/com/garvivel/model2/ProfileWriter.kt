/*
 * Adds type-specific fields to a JSON object the caller has already opened and will close. A
 * ReferenceProfile writes only type "ref". A SharedProfile adds name, locale and timezone id. A
 * ChildProfile also adds gender and birth date. Any other LabeledItem gets no fields.
 */
package com.garvivel.model2

import com.google.gson.stream.JsonWriter
import com.garvivel.data.model.Gender

object ProfileWriter {
    fun writeProfile(writer: JsonWriter, profile: LabeledItem) {
        if (profile is ReferenceProfile) {
            writer.name("type").value("ref")
        } else if (profile is SharedProfile) {
            writer.name("type").value("shared")
            writer.name("name").value(profile.name)
            writer.name("locale").value(profile.locale.toString())
            writer.name("timezone").value(profile.tz.id)
        } else if (profile is ChildProfile) {
            writer.name("type").value("new")
            writer.name("name").value(profile.name)
            writer.name("gender").value(when (profile.gender) {
                Gender.GIRL -> "female"
                Gender.BOY -> "male"
            })
            // Uses CalendarDate.toString, or passes null to value when there is no birth date.
            writer.name("birth_date").value(profile.birthDate?.toString())
            writer.name("locale").value(profile.locale.toString())
            writer.name("timezone").value(profile.tz.id)
        }
    }
}
