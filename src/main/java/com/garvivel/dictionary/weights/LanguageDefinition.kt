package com.garvivel.dictionary.weights

import com.garvivel.analyzer.dictionary.DictionaryEntry
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.database.DatabaseUtil
import json.reader.ItemDefinition
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Object describing the dictionary language content
 */
class LanguageDefinition {

    private var _languages: Array<DictionaryEntry>? = null

    private var _files: Map<String, String>? = null

    /**
     * Empty until parse has read a "languages" field.
     */
    val languages: Array<DictionaryEntry>
        get() = _languages ?: emptyArray()

    val files: Map<String, String>
        get() = _files ?: emptyMap()

    /**
     * Reads one JSON object. Only "languages" and "files" are kept; other fields are logged and
     * skipped, so added fields do not break parsing.
     */
    fun parse(stream: InputStream) {
        val jsonReader = ItemDefinition(InputStreamReader(stream, StandardCharsets.UTF_8))

        jsonReader.begin()
        while (jsonReader.hasNext()) {
            val field = jsonReader.nextName()

            when (field) {
                "languages" -> {
                    jsonReader.begin()
                    // Languages are kept in OrderComparator order, not file order.
                    _languages = DatabaseUtil.readLanguages(jsonReader).sortedWith(OrderComparator()).toTypedArray()
                    jsonReader.end()
                }
                "files" -> {
                    jsonReader.begin()
                    _files = DatabaseUtil.readStringMap(jsonReader)
                    jsonReader.end()
                }
                else -> {
                    DictionaryLibrary.logger.warn("unsupported entry in definition file: {}", field)
                    jsonReader.skipValue()
                }
            }
        }

        jsonReader.end()
    }
}
