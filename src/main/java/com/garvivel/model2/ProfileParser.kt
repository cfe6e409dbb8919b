package com.garvivel.model2

import a.a.a_2
import com.garvivel.database.DatabaseUtil
import com.garvivel.data.model.Gender
import kotlin.jvm.JvmStatic

object ProfileParser {
    @JvmStatic
    fun parseProfiles(reader: a_2): MutableList<ProfileSummary> {
        val profiles = mutableListOf<ProfileSummary>()

        reader.a()
        while (reader.e()) {
            val profile = parseProfile(reader)
            if (profile != null) profiles.add(profile)
        }
        reader.b()

        profiles.sort()
        return profiles
    }

    private fun parseProfile(r: a_2): ProfileSummary? {
        var gender: Gender? = null
        var name: String? = null
        var uuid: String? = null
        r.c()
        while (r.e()) {
            when (r.g()) {
                "gender" -> {
                    // Any value other than female or male, including null, goes to
                    // DatabaseUtil.fail.
                    var g = DatabaseUtil.readNullableString(r)
                    when (g) {
                        "female" -> gender = Gender.GIRL
                        "male" -> gender = Gender.BOY
                        else -> DatabaseUtil.fail("")
                    }
                }
                "name" -> name = r.h()
                "uuid" -> uuid = r.h()
                else -> r.m()
            }
        }
        r.d()
        // Empty strings count as missing, so an empty name or uuid also skips the entry.
        return if (name.isNullOrEmpty() || uuid.isNullOrEmpty()) null else {
            ProfileSummary(uuid = uuid, name = name, gender = gender)
        }
    }
}
