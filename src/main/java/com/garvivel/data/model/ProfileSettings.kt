/*
 * Per-profile user details kept as a DataObject; the internal copy constructor copies every field
 * but leaves settings null, so a copy starts detached.
 */
package com.garvivel.data.model

import com.garvivel.clock.CalendarDate
import java.util.Locale
import java.util.TimeZone

class ProfileSettings : DataObject {
    var name: String? = null
    var gender: Gender? = null
    var birthDate: CalendarDate? = null
    var locale: Locale? = null
    var timeZone: TimeZone? = null

    constructor(identifier: String, settings: Settings) : super(identifier, settings)

    internal constructor(other: ProfileSettings) : super(other.identifier, null) {
        name = other.name
        gender = other.gender
        birthDate = other.birthDate
        locale = other.locale
        timeZone = other.timeZone
    }

    /**
     * For example, with no zone set, the given default is returned.
     */
    fun timeZoneOrDefault(defaultValue: TimeZone): TimeZone = timeZone ?: defaultValue
}
