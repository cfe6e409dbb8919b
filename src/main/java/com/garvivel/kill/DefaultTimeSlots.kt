package com.garvivel.kill

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

class DefaultTimeSlots : TimeSlots {

    constructor() : super()
    constructor(base: TimeSlots) : super(base)

    companion object TimeSlotsAdapter {
        // The array holds alternating run lengths; runs at even positions are set, the others left clear.
        fun read(reader: JsonReader): DefaultTimeSlots? {
            // A JSON null yields null rather than an empty schedule.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            val c1 = DefaultTimeSlots()
            reader.beginArray()
            var i = 0
            var i1 = 0
            // One bit per hour of the week; lengths are clamped so the total never passes 168. For
            // example, [8, 4] sets hours 0 to 7.
            val size = 24 * 7
            while (reader.hasNext()) {
                val l = reader.nextInt().coerceIn(0, size - i)
                if (l > 0 && i1 and 1 == 0) {
                    c1.bits.set(i, i + l, true)
                }
                i += l
                i1++
            }
            reader.endArray()
            return c1
        }
    }
}
