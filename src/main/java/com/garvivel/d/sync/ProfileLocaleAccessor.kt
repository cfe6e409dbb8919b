package com.garvivel.d.sync

import com.garvivel.data.model.ProfileSettings
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to ProfileSettings.locale returning java.util.Locale; get casts the receiver
 * and returns its locale.
 */
internal object ProfileLocaleAccessor : PropertyReference1Impl(ProfileSettings::class.java, "locale", "getLocale()Ljava/util/Locale;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ProfileSettings).locale
    }
}
