/*
 * Parses profile-related JSON into plain values. The streaming half reads a type tag into an
 * ItemType and reads one object into a PropertyMap. While doing so it folds quotas, time ranges
 * and their enabled flags into one time settings value and keeps other scalar fields as they are.
 * The JSONObject half rebuilds DayQuotas and TimeSlots from arrays stored under a given name and
 * returns null when that name holds no array.
 */
package com.garvivel.data.model

import org.json.JSONObject
import com.garvivel.kill.DefaultTimeSlots
import com.garvivel.kill.TimeSettingsBuilder
import com.garvivel.kill.TimeSlots
import com.garvivel.schedule.Weekday
import com.garvivel.schedule.DayQuotas
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException

open class LanguageResult(@JvmField val primary: LanguageData?, @JvmField val fallback: LanguageData?) {
    override fun toString() = "LanguageResult information:\n" +
            "\t- $primary\n" +
            "\t- $fallback"

    companion object {
        @JvmStatic
        fun parseType(reader: JsonReader): ItemType? {
            // "application" and "service" share one type, "profile" yields null, and any other
            // string aborts parsing with an IOException.
            return when(val type = reader.nextString()) {
                "phone_number" -> ItemType.PhoneNumber
                "profile" -> null
                "application","service" -> ItemType.Application
                else -> throw IOException("unexpected type: '$type'")
            }
        }

        private fun parseQuotas(reader: JsonReader): DayQuotas? {
            // JSON null is consumed and gives null. A string token is consumed too and gives null.
            return when(reader.peek()) {
                JsonToken.NULL -> { reader.skipValue(); null }
                JsonToken.STRING -> { reader.skipValue(); null }
                else -> {
                    // Expects exactly one integer per Weekday, in declaration order. A
                    // shorter or longer array fails in nextInt or endArray.
                    reader.beginArray()
                    val quotas = DayQuotas()
                    Weekday.values().forEach {
                        quotas.setQuota(it, reader.nextInt())
                    }
                    reader.endArray()
                    quotas
                }
            }
        }

        @JvmStatic
        fun parseLanguageResult(reader: JsonReader): PropertyMap {
            var data: DayQuotas? = null
            var slots: TimeSlots? = null
            var quotasEnabled: Boolean? = null
            var ranges: Boolean? = null
            val props = HashMap<String, Any?>()
            reader.beginObject()
            // Fields may come in any order, so time settings are rebuilt after every field once
            // quotas or ranges have been seen, and the last rebuild sees every flag. For example,
            // quotas followed by quotas_enabled=false builds once without the flag and then again
            // with quotas turned off.
            while(reader.hasNext()) {
                val name = reader.nextName()
                when(name) {
                    "time_ranges" -> {
                        slots = DefaultTimeSlots.read(reader) as TimeSlots?
                    }
                    "time_ranges_enabled" -> ranges = reader.nextBoolean()
                    "quotas" -> data = parseQuotas(reader)
                    "quotas_enabled" -> quotasEnabled = reader.nextBoolean()
                    else -> {
                        // Any other field keeps its scalar value, with numbers always stored as
                        // Double; arrays and nested objects are rejected.
                        when (reader.peek()) {
                            JsonToken.STRING -> props[name] = reader.nextString()
                            JsonToken.NUMBER -> props[name] = reader.nextDouble()
                            JsonToken.BOOLEAN -> props[name] = reader.nextBoolean()
                            JsonToken.NULL -> { reader.skipValue(); props[name] = null }
                            else -> throw IOException("unsupported property")
                        }
                    }
                }
                // Rebuild the combined time settings as soon as quotas or time ranges are known
                if (data != null || slots != null) {
                    // A missing half falls back to empty DayQuotas or TimeSlots.DEFAULT.
                    props["timeSettings"] = TimeSettingsBuilder(data ?: DayQuotas(), slots ?: TimeSlots.DEFAULT).also {
                        quotasEnabled?.let { value -> it.quotasEnabled = value }
                        ranges?.let { value -> it.slotsEnabled = value }
                    }.build()
                }
            }
            reader.endObject()
            return PropertyMap(props)
        }

        @JvmStatic
        fun loadQuotas(obj: JSONObject, name: String): DayQuotas? {
            // getInt throws a JSONException when the array has fewer entries than there are
            // weekdays.
            val quotaArray = obj.optJSONArray(name) ?: return null
            return DayQuotas().also {
                // The array is indexed by window ordinal, so its order must match Weekday.
                Weekday.values().forEach { w ->
                    it.setQuota(w, quotaArray.getInt(w.ordinal))
                }
            }
        }

        @JvmStatic
        fun loadTimeRanges(obj: JSONObject, name: String): TimeSlots? {
            val slotsArray = obj.optJSONArray(name) ?: return null
            val slots = DefaultTimeSlots()
            var position = 0
            var n = 0
            // Entries are run lengths. For [3, 2, 4], index 0 enables 3 positions from 0, index 1
            // skips 2 to reach position 5, and index 2 enables 4 positions from 5, ending at 9. An
            // empty array skips the loop and gives slots with no span set.
            val count = slotsArray.length()
            if (count > 0) {
                do {
                    val index = n++
                    val length = slotsArray.optInt(index, -1)
                    // Entries alternate: even indexes are enabled spans, odd indexes are gaps
                    if (length > 0 && (index and 1) == 0) {
                        slots.bits.set(position, position + length, true)
                    }
                    position += length
                } while (n < count)
            }
            return slots
        }
    }
}
