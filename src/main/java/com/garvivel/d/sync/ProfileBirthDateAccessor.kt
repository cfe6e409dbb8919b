package com.garvivel.d.sync

import com.garvivel.data.model.ProfileSettings
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to ProfileSettings.birthDate returning SimpleDate; get casts its receiver,
 * throwing ClassCastException for other types.
 */
internal object ProfileBirthDateAccessor : PropertyReference1Impl(ProfileSettings::class.java, "birthDate", "getBirthDate()Lcom/garvivel/base/util/SimpleDate;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ProfileSettings).birthDate
    }
}
