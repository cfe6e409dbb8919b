/*
 * Loads a properties file through a custom ResourceBundle format and turns each value into a URL
 * resolved against the properties file's own location, keyed by property name. Lookups return null
 * for unknown keys, so ResourceBundle falls back to parent bundles.
 */
package com.garvivel.resources

import com.garvivel.clock.Encodings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Collections
import java.util.Enumeration
import java.util.HashMap
import java.util.Locale
import java.util.Properties
import java.util.ResourceBundle

/**
 * Bundle mapping each key to a file URL
 */
class FileMapBundle private constructor(private val files: Map<String, URL>) : ResourceBundle() {

    companion object {
        /**
         * Loads a "filemap" properties file, whose values are resolved against the URL of the file itself
         */
        @SuppressWarnings("UseHashMap")
        fun loadBundle(name: String, locale: Locale = Locale.getDefault()): FileMapBundle =
            ResourceBundle.getBundle(name, locale,
                FormatControl("com.garvivel.resources.file", "filemap") { stream, _, _, baseURL ->
                    val properties = Properties()
                    // Reading through a Reader decodes with Encodings.DEFAULT instead of the
                    // ISO-8859-1 that Properties.load(InputStream) assumes.
                    BufferedReader(InputStreamReader(stream, Encodings.DEFAULT)).use { properties.load(it) }
                    val files = HashMap<String, URL>(properties.size)
                    // Relative values resolve beside the file, e.g. base ".../res/a.filemap" with
                    // "b.txt" gives ".../res/b.txt"; a malformed value throws
                    // MalformedURLException.
                    for ((k, v) in properties) files[k as String] = URL(baseURL, v as String)
                    // This loader's result is what getBundle returns for the filemap format, which
                    // makes the cast to FileMapBundle hold.
                    FileMapBundle(files)
                }) as FileMapBundle
    }

    override fun getKeys(): Enumeration<String> = Collections.enumeration(files.keys)
    override fun handleGetObject(key: String): Any? = files[key]
}
