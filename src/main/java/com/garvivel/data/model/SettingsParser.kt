/*
 * Turns the web service's JSON profile into a Settings keyed by its uid. Inside the builder block,
 * configureSecondary gets the name, gender, birth date, locale and time zone, and configurePrimary
 * gets the web filter mode and download blocking. Each element of applications and phone_numbers
 * becomes an item or widget under its own uid.
 */
package com.garvivel.data.model

import com.garvivel.clock.CalendarDate
import com.garvivel.kill.TimeSettingsBuilder
import com.garvivel.kill.TimeSlots
import com.garvivel.schedule.DayQuotas
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Reads profile settings in the web service's vocabulary: the names of a change's properties.
 */
object SettingsParser {

    /** "female" or "male" */
    @JvmStatic
    fun parseGender(value: String?): Gender? = when (value) {
        "female" -> Gender.GIRL
        "male" -> Gender.BOY
        else -> null
    }

    /** a filter mode by its name in any case ("child", "teenager", ...) */
    @JvmStatic
    fun parseWebMode(value: String): WebFilterMode =
        WebFilterMode.values().firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: throw IllegalArgumentException("unknown web filter mode: $value")

    /**
     * A whole profile: `uid`, `name`, `gender`, `birth_date`, `locale`, `timezone`,
     * `webfilter_mode`, `download_filter`, and the lists `applications` (`uid`, `name`, `blocked`,
     * `quotas`, `quotas_enabled`, `time_ranges`, `time_ranges_enabled`) and `phone_numbers`
     * (`uid`, `name`, `label`, `blocked`).
     */
    @JvmStatic
    fun parseSettings(json: JSONObject): Settings = Settings(json.getString("uid")) {
        configureSecondary {
            name = json.optString("name", null)
            gender = parseGender(json.optString("gender", null))
            birthDate = CalendarDate.parse(json.optString("birth_date", null))
            // Tags written with underscores, such as en_US, become en-US, the form forLanguageTag
            // reads.
            locale = json.optString("locale", null)?.let { Locale.forLanguageTag(it.replace('_', '-')) }
            // getTimeZone gives GMT for an ID it does not know, so a bad value does not fail the
            // parse.
            timezone = json.optString("timezone", null)?.let { TimeZone.getTimeZone(it) }
        }
        configurePrimary {
            // A missing mode means Disabled, but an unrecognised name makes parseWebMode throw,
            // and the whole parse fails.
            setFilterMode(json.optString("webfilter_mode", null)?.let { parseWebMode(it) } ?: WebFilterMode.Disabled)
            setDownloadBlocked(json.optBoolean("download_filter", false))
        }
        val apps = json.optJSONArray("applications")
        // A missing array counts as zero elements, so the loop body and its apps!! never run.
        for (i in 0 until (apps?.length() ?: 0)) {
            val app = apps!!.getJSONObject(i)
            // getString throws for an element without uid, which fails the whole parse; every
            // other field has a default.
            defineItem(app.getString("uid")) {
                setDisplayName(app.optString("name", null))
                setBlocked(app.optBoolean("blocked", false))
                // Missing quotas or time ranges fall back to DayQuotas() and TimeSlots.DEFAULT,
                // and both switches below default to enabled.
                val builder = TimeSettingsBuilder(
                    LanguageResult.loadQuotas(app, "quotas") ?: DayQuotas(),
                    LanguageResult.loadTimeRanges(app, "time_ranges") ?: TimeSlots.DEFAULT)
                builder.quotasEnabled = app.optBoolean("quotas_enabled", true)
                builder.slotsEnabled = app.optBoolean("time_ranges_enabled", true)
                setTimeSettings(builder.build())
            }
        }
        val phones = json.optJSONArray("phone_numbers")
        for (i in 0 until (phones?.length() ?: 0)) {
            val phone = phones!!.getJSONObject(i)
            defineWidget(phone.getString("uid")) {
                setDisplayName(phone.optString("name", null))
                setLabel(phone.optString("label", null))
                setBlocked(phone.optBoolean("blocked", false))
            }
        }
    }
}
