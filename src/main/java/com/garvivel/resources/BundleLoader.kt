/*
 * A fun interface, so a lambda taking the stream, format, locale and URL can serve as the loader.
 */
package com.garvivel.resources

import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.ResourceBundle

/**
 * Reads a bundle file found by [FormatControl] into its in-memory bundle.
 */
fun interface BundleLoader<out T : ResourceBundle> {
    fun load(stream: InputStream, format: String, locale: Locale, url: URL): T
}
