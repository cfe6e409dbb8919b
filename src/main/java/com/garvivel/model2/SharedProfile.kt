/*
 * A profile with a name, locale and time zone, written with type "shared".
 */
package com.garvivel.model2

import java.util.Locale
import java.util.TimeZone

class SharedProfile(uuid: String, val name: String, val locale: Locale, val tz: TimeZone) : LabeledItem(uuid)
