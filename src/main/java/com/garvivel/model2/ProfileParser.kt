/*
 * Reads a JSON array of profile objects into ProfileSummary values sorted by name. parseProfiles
 * walks the array and calls parseProfile for each element. parseProfile reads one object's gender,
 * name and uuid, skips every other key, and returns null for entries the caller then drops.
 */
package com.garvivel.model2

import com.google.gson.stream.JsonReader
import com.garvivel.database.DatabaseUtil
import com.garvivel.database.DatabaseUtil.Companion.readNullableString
import com.garvivel.data.model.Gender
import kotlin.jvm.JvmStatic

object ProfileParser {
    @JvmStatic
    fun parseProfiles(reader: JsonReader): MutableList<ProfileSummary> {
        val profiles = mutableListOf<ProfileSummary>()

        reader.beginArray()
        while (reader.hasNext()) {
            val profile = parseProfile(reader)
            if (profile != null) profiles.add(profile)
        }
        reader.endArray()

        // Sorts by ProfileSummary.compareTo, which compares names ignoring case; entries that
        // share a uuid are not merged.
        profiles.sort()
        return profiles
    }

    private fun parseProfile(r: JsonReader): ProfileSummary? {
        var gender: Gender? = null
        var name: String? = null
        var uuid: String? = null
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "gender" -> {
                    // A JSON null or absent gender leaves gender null; "female" and "male" map to
                    // GIRL and BOY, and any other string goes to DatabaseUtil.fail.
                    var g = r.readNullableString()
                    when (g) {
                        "female" -> gender = Gender.GIRL
                        "male" -> gender = Gender.BOY
                        null -> {}
                        else -> DatabaseUtil.fail("")
                    }
                }
                "name" -> name = r.nextString()
                "uuid" -> uuid = r.nextString()
                else -> r.skipValue()
            }
        }
        r.endObject()
        // An entry whose name or uuid is missing or empty is skipped; for example
        // {"uuid":"","name":"Ana"} yields null.
        return if (name.isNullOrEmpty() || uuid.isNullOrEmpty()) null else {
            ProfileSummary(uuid = uuid, name = name, gender = gender)
        }
    }
}
