/*
 * Serializes the collected body parameters into one JSON object with Gson's JsonWriter. Each key
 * becomes one member of the object. A key with a single value is written as that value, and a key
 * with several values is written as an array in insertion order. Values may be null, numbers,
 * strings or booleans; any other value makes serialize throw IOException.
 */
package com.garvivel.http.request

import com.google.gson.stream.JsonWriter
import com.google.common.collect.Multimap
import com.garvivel.clock.Encodings
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class JsonRequestBody: ParameterRequestBody() {

    override fun contentType(): String {
        return "application/json"
    }

    override fun serialize(parameters: Multimap<String, Any?>) : ByteArray {

        val bos = ByteArrayOutputStream()
        val writer = JsonWriter(OutputStreamWriter(bos, Encodings.UTF_8))

        writer.beginObject()

        // asMap groups the values by key: "a" added once with "1" gives "a":"1", and added twice
        // with "1" and "2" gives "a":["1","2"].
        for ((key, value) in parameters.asMap()) {
            // Name
            writer.name(key)
            if (value == null) writer.nullValue()
            else if (value.size == 1) {
                for (x in value) writeValue(writer, x)
            } else {
                // Multiple values.
                writer.beginArray()
                for (x in value) writeValue(writer, x)
                writer.endArray()
            }
        }

        writer.endObject()
        // The OutputStreamWriter buffers text, so without this flush bos could lack the end of the
        // JSON.
        writer.flush()

        return bos.toByteArray()
    }

    companion object {
        private fun writeValue(writer: JsonWriter, o: Any?) {
            if (o == null) { writer.nullValue() }
            else if (o is Number) { writer.value(o) }
            else if (o is String) { writer.value(o) }
            else if (o is Boolean) { writer.value(o) }
            else throw IOException("Unsupported json object: $o")
        }
    }
}
