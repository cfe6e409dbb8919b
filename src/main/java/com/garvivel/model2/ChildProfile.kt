/*
 * Holds a new child's profile data, which ProfileWriter sends with type "new" in a profiles
 * request.
 */
package com.garvivel.model2

import com.garvivel.clock.CalendarDate
import com.garvivel.data.model.Gender
import java.util.Locale
import java.util.TimeZone

class ChildProfile(uuid: String, val name: String, val gender: Gender, val birthDate: CalendarDate?, val locale: Locale, val tz: TimeZone) : LabeledItem(uuid)
