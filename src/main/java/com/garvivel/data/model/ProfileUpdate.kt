/*
 * Builds the change to a profile's name, gender and birth date: each with-call stores a getter and
 * a setting lambda for one property, and the private Store tells the base class how to copy, load
 * and save a ProfileSettings.
 */
package com.garvivel.data.model

import com.garvivel.clock.CalendarDate

/**
 * Edits the information of a profile (its name, gender and birth date) and gives the change it
 * makes.
 */
class ProfileUpdate(info: ProfileSettings) : DataObjectChangeBuilder<ProfileSettings>(info, Store) {

    fun withDisplayName(name: String): ProfileUpdate {
        // This accessor is keyed displayName, while it reads and writes the name field.
        propertyAccessors["displayName"] = PropertyAccessor({ it.name }, { it.name = name })
        return this
    }

    fun withGender(gender: Gender): ProfileUpdate {
        propertyAccessors["gender"] = PropertyAccessor({ it.gender }, { it.gender = gender })
        return this
    }

    fun withBirthDate(birthDate: CalendarDate): ProfileUpdate {
        propertyAccessors["birthDate"] = PropertyAccessor({ it.birthDate }, { it.birthDate = birthDate })
        return this
    }

    override fun createChange(timestamp: Long, oldObject: ProfileSettings, newObject: ProfileSettings, changes: Set<String>) =
        object : ObjectChange<ProfileSettings>(timestamp, oldObject, newObject, changes) {}

    private object Store : EntityStore<ProfileSettings> {
        /**
         * Returns a new object made by the ProfileSettings copy constructor rather than orig
         * itself.
         */
        override fun save(orig: ProfileSettings) = ProfileSettings(orig)

        override fun load(identifier: String, settings: Settings): ProfileSettings = settings.profile

        /**
         * The observer, when one is set, learns which properties changed before obj replaces the
         * profile held by settings.
         */
        override fun update(obj: ProfileSettings, props: Set<String>, settings: Settings) {
            settings.observer?.updateProfileColumns(obj, props)
            settings.profile = obj
        }
    }
}
