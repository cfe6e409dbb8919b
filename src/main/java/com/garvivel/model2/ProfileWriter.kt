package com.garvivel.model2

import a.a.e
import com.garvivel.data.model.Gender

object ProfileWriter {
    /**
     * Only the type-specific fields are written here. A reference profile gets just its type, and
     * any other LabeledItem subclass writes nothing.
     */
    fun writeProfile(writer: e, profile: LabeledItem) {
        if (profile is ReferenceProfile) {
            writer.a("type").b("ref")
        } else if (profile is SharedProfile) {
            writer.a("type").b("shared")
            writer.a("name").b(profile.name)
            writer.a("locale").b(profile.locale.toString())
            writer.a("timezone").b(profile.tz.id)
        } else if (profile is ChildProfile) {
            writer.a("type").b("new")
            writer.a("name").b(profile.name)
            // With no else branch, a new Gender value stops this from compiling until it is
            // mapped.
            writer.a("gender").b(when (profile.gender) {
                Gender.GIRL -> "female"
                Gender.BOY -> "male"
            })
            writer.a("birth_date").b(profile.birthDate?.toString())
            writer.a("locale").b(profile.locale.toString())
            writer.a("timezone").b(profile.tz.id)
        }
    }
}
