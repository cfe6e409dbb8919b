/*
 * Exposes the fields of a ProfileSettings as read-write properties; every get and set goes
 * straight to the wrapped object, so writes change that very object and nothing is copied or
 * checked.
 */
package com.garvivel.data.model

import com.garvivel.clock.CalendarDate
import java.util.Locale
import java.util.TimeZone

/**
 * Sets the information of a profile as it is loaded or created.
 */
class ProfileSetter(private val info: ProfileSettings) {
    var name: String?
        get() = info.name
        set(value) { info.name = value }

    var gender: Gender?
        get() = info.gender
        set(value) { info.gender = value }

    var birthDate: CalendarDate?
        get() = info.birthDate
        set(value) { info.birthDate = value }

    var locale: Locale?
        get() = info.locale
        set(value) { info.locale = value }

    var timezone: TimeZone?
        get() = info.timeZone
        set(value) { info.timeZone = value }
}
