/*
 * Parses a JSON object in which the languages object becomes a DictionaryEntry array sorted with
 * OrderComparator, and the files object becomes a string map. Any other field is logged and
 * skipped. Until parse sets them, or when a field is absent, both properties return empty values.
 */
package com.garvivel.dictionary.weights

import com.garvivel.analyzer.dictionary.DictionaryEntry
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.database.DatabaseUtil
import com.google.gson.stream.JsonReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Object describing the dictionary language content
 */
class LanguageDefinition {

    private var _languages: Array<DictionaryEntry>? = null

    private var _files: Map<String, String>? = null

    val languages: Array<DictionaryEntry>
        get() = _languages ?: emptyArray()

    val files: Map<String, String>
        get() = _files ?: emptyMap()

    fun parse(stream: InputStream) {
        // The reader is not closed here, so the caller keeps ownership of the stream.
        val jsonReader = JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8))

        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            val field = jsonReader.nextName()

            // A repeated field replaces the earlier value, and a second parse only overwrites the
            // fields it finds.
            when (field) {
                "languages" -> {
                    jsonReader.beginObject()
                    _languages = DatabaseUtil.readLanguages(jsonReader).sortedWith(OrderComparator()).toTypedArray()
                    jsonReader.endObject()
                }
                "files" -> {
                    jsonReader.beginObject()
                    _files = DatabaseUtil.readStringMap(jsonReader)
                    jsonReader.endObject()
                }
                else -> {
                    DictionaryLibrary.logger.warn("unsupported entry in definition file: {}", field)
                    jsonReader.skipValue()
                }
            }
        }

        jsonReader.endObject()
    }
}
