/*
 * Holds parameterless HTML, XHTML, CSS and JSON media types and turns loosely written Content-Type
 * values into a Guava MediaType, cleaning common junk first and falling back to the caller's
 * default or a guessed type when parsing fails.
 */
package com.garvivel.clock

import com.google.common.net.MediaType
import com.garvivel.database.Database
import com.garvivel.database.DatabaseUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

object MediaTypes {

    @JvmField
    val htmlType: MediaType = MediaType.HTML_UTF_8.withoutParameters()
    @JvmField
    val xhtmlType: MediaType = MediaType.XHTML_UTF_8.withoutParameters()
    @JvmField
    val cssType: MediaType = MediaType.CSS_UTF_8.withoutParameters()
    @JvmField
    val jsonType: MediaType = MediaType.JSON_UTF_8.withoutParameters()

    private val logger: Logger = LoggerFactory.getLogger(Database::class.java)

    @JvmStatic
    fun parseMediaType(string: String?, fallback: MediaType?): MediaType? {
        var type = fallback
        if (string != null && DatabaseUtil.isNotEmpty(string)) {
            try {
                var contentType = string.trim { it <= ' ' }
                    .lowercase(Locale.US)
                    .removeSuffix(";") //remove bogus trailing semicolon
                // Strips any number of repeated content-type: header names; 13 is the length of
                // that prefix.
                while (contentType.startsWith("content-type:")) {
                    contentType = contentType.substring(13).trim()
                }
                contentType = contentType
                    .replace(";;", ";") //collapse double semicolons
                    .replace("charset:", "charset=") //fix bogus charset token
                val commaIndex = contentType.indexOf(',')
                // Only a comma after the first character cuts the value, so text/html, text/plain
                // becomes text/html.
                if (commaIndex > 0) {
                    contentType = contentType.substring(0, commaIndex) //this removes crap following a comma
                }

                if (DatabaseUtil.isNotEmpty(contentType))
                    type = MediaType.parse(contentType)
            } catch (ex: IllegalArgumentException) {
                // These checks read the untouched input, so case matters: json and JSON match, but
                // Json does not and is only logged.
                if (string.contains("mytf1news") && string.contains("+xml")) {
                    type = MediaType.APPLICATION_XML_UTF_8
                } else if (string.contains("json") || string.contains("JSON")) {
                    type = MediaType.JSON_UTF_8
                } else {
                    logger.info("invalid content type: '{}'", string)
                }
            }

        }
        return type
    }

}
