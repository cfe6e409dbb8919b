package com.garvivel.d.sync

import com.garvivel.data.model.ProfileSettings
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to ProfileSettings.timeZone returning java.util.TimeZone; get casts the
 * receiver, throwing ClassCastException on other types.
 */
internal object ProfileTimeZoneAccessor : PropertyReference1Impl(ProfileSettings::class.java, "timeZone", "getTimeZone()Ljava/util/TimeZone;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ProfileSettings).timeZone
    }
}
