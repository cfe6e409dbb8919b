package com.garvivel.d.sync

import com.garvivel.data.model.ProfileSettings
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to ProfileSettings.gender; get casts the receiver and returns its Gender,
 * throwing ClassCastException on other types.
 */
internal object ProfileGenderAccessor : PropertyReference1Impl(ProfileSettings::class.java, "gender", "getGender()Lcom/garvivel/model/settings/Gender;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ProfileSettings).gender
    }
}
