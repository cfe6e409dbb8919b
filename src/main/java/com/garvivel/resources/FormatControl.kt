package com.garvivel.resources

import com.garvivel.text.hasText
import java.io.InputStream
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.ResourceBundle

/**
 * ResourceBundle control
 *
 * This class allows to specify a bundle file extension and pass a custom
 * bundle loader to read the data and cast it in its in-memory implementation
 *
 * ```
 * val bundle = ResourceBundle.getBundle(
 *      "com.garvivel.resources.MyBundle",
 *      Locale.getDefault(),
 *      FormatControl("com.garvivel.resources.file", "filemap", loader)
 * ) as FileMapBundle
 * ```
 *
 * In this example, ResourceBundle will look for a file with the "filemap" extension named after
 * "MyBundle" in resource folder com/garvivel/resources. This file will be loaded as object by the
 * given loader function, making it safe to finally cast it as FileMapBundle, e.g. see [FileMapBundle.Companion]
 */

class FormatControl<out T : ResourceBundle> private constructor(
    formats: Map<String, String>,
    private val loader: (InputStream, String, Locale, URL) -> T,
) : ResourceBundle.Control() {

    @SuppressWarnings("UseHashMap")
    constructor(format: String, extension: String, loader: (InputStream, String, Locale, URL) -> T) :
            this(createMap(format, extension), loader)

    @SuppressWarnings("UseHashMap")
    constructor(format: String, extension: String, loader: BundleLoader<T>) :
            this(createMap(format, extension), loader::load)

    private val formatList: MutableList<String> = ArrayList(formats.keys)
    private val formatMap: MutableMap<String, String> = HashMap(formats)


    /**
     * Only the custom formats are offered, so ResourceBundle never asks the default control for
     * class or properties bundles.
     */
    override fun getFormats(baseName: String) = Collections.unmodifiableList(formatList)

    override fun newBundle(baseName: String, locale: Locale, format: String, loader: ClassLoader, reload: Boolean): ResourceBundle? {

        /* If our format is present in the format map, proceed to the custom bundle load function */
        formatMap[format]?.takeIf { it.hasText() }?.let { xlsFile ->

            val bundleName = toBundleName(baseName, locale)
            // Names containing "://" are not resolved as resources; null lets ResourceBundle try
            // its next candidate locale.
            val bundleFilename = bundleName.takeIf { !it.contains("://") }?.let { toResourceName(it, xlsFile) } ?: return null
            val url = loader.getResource(bundleFilename) ?: return null
            return url.openConnection()?.apply {
                // On reload the URL cache is bypassed so a changed file is read again instead of
                // cached content.
                if (reload) useCaches = false
            }?.getInputStream()?.use { stream -> this.loader(stream, format, locale, url) }
        }

        // Formats missing from the map, or mapped to a blank extension, are handled by the default
        // control.
        return super.newBundle(baseName, locale, format, loader, reload)
    }

    /**
     * Secondary constructors call createMap before the instance exists, so it must live in the
     * companion.
     */
    private companion object {
        private fun createMap(format: String, extension: String): Map<String, String> =
            Collections.singletonMap(format, extension)
    }
}
