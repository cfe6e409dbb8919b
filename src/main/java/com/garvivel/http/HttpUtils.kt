/*
 * Provides helpers for the HTTP layer: opening connections with an Accept-Language header,
 * building request URIs from a path and escaped form parameters, and parsing or formatting
 * timestamps. The three date formats are shared instances created once in init, all fixed to GMT.
 * parseTimestamp rewrites its input to fit one of two parse patterns before parsing.
 */
package com.garvivel.http

import com.google.common.collect.Multimap
import com.google.common.net.UrlEscapers
import com.garvivel.clock.CalendarDate
import com.garvivel.clock.ConnectionOpener
import com.garvivel.clock.Encodings
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

object HttpUtils {
    private val GMT: TimeZone = TimeZone.getTimeZone("GMT")
    private val DATE_TIME_SPACE_FORMAT: SimpleDateFormat
    private val ISO_FORMAT_T: SimpleDateFormat
    private val ISO_OUTPUT_FORMAT: SimpleDateFormat

    @JvmStatic
    fun openConnection(
        url: URL,
        connectTimeout: Long,
        readTimeout: Long,
        proxy: Proxy?
    ): URLConnection? {
        val connection: URLConnection? = ConnectionOpener.openConnection(url, proxy,
            connectTimeout, readTimeout)

        // support for language
        if (connection is HttpURLConnection) {
            // Only the language part of the default locale is sent, e.g. "en" for en_US.
            connection.setRequestProperty("Accept-Language", Locale.getDefault().language)
        }

        return connection
    }

    @JvmStatic
    fun buildUri(srv: URI, path: String, multimap: Multimap<String, String>?): URI {
        // 1. Webservice Path
        // 2. Form parameters

        // quote parameters
        val format = UrlEscapers.urlFormParameterEscaper()

        // make request: query parameters
        // or resource parameters
        var current: String
        // Without parameters the path is used unchanged; otherwise pairs are joined with '&' in
        // the multimap's iteration order.
        if (multimap == null || multimap.isEmpty) {
            current = path
        } else {
            val b = StringBuilder(path).append("?")

            val it = multimap.entries().iterator()
            var e: Map.Entry<String, String>?

            while (it.hasNext()) {
                e = it.next()

                // The form escaper turns spaces into '+', so path "items" with q="a b" gives
                // "items?q=a+b".
                b.append(format.escape(e.key)).append("=").append(format.escape(e.value))

                if (it.hasNext()) {
                    b.append('&')
                }
            }

            current = b.toString()
        }

        // resolve against the server URI
        return if (Encodings.isEmpty(current)) srv else srv.resolve(current)
    }

    @JvmStatic
    fun parseDateValue(text: String): CalendarDate? {
        // Empty text gives null; otherwise only the part before the first space, or else before
        // the first 'T', goes to CalendarDate.parse, e.g. "2012-05-14T16:40:33" becomes
        // "2012-05-14".
        if (text.isEmpty()) {
            return null
        }

        // remove time value from full ISO date time
        val content = if (text.contains(" ")) {
            text.substring(0, text.indexOf(' '))
        } else if (text.contains("T")) {
            text.substring(0, text.indexOf('T'))
        } else {
            text
        }

        return CalendarDate.parse(content)
    }

    @JvmStatic
    fun formatDateTime(datetime: Long): String {
        return ISO_OUTPUT_FORMAT.format(Date(datetime))
    }

    /**
     * Rebuilds the input as date, time, ".SSS" and a "+hhmm" offset, then parses it with the
     * pattern chosen by iso to epoch milliseconds; empty, short or unparseable input returns 0.
     */
    private fun parseDateTime(input: String, iso: Boolean): Long {
        // check if input is provided in the following formats:
        //
        // 1. 2012-02-02 00:00:00.000+0000
        // 2. 2012-02-02 00:00:00+00:00
        // 3. 2012-02-02T00:00:00.000+00:00
        // 4. 2012-05-14T16:40:33.456+02:00
        //
        var text = input

        if (text.isEmpty()) {
            return 0
        }

        val buffer = StringBuilder()
        var start: Int

        // A bare date gets midnight UTC: "2012-02-02" becomes "2012-02-02 00:00:00Z".
        if (!text.contains(" ") && !iso) {
            // just a date, add time
            text += " 00:00:00Z"
        } else if (!text.contains("T") && iso) {
            text += "T00:00:00Z"
        }

        try {
            // from here, the date format is: "yyyy-MM-dd HH:mm:ss.SSS+0000"
            start = 0

            // prepare date without the timezone information
            // remove ':' from timezone separator
            // support for date without timestamp
            // - yyyy-MM-dd'T'HH:mm:ss.SSS Z
            // - yyyy-MM-dd'T'HH:mm:ss Z

            var dot = text.lastIndexOf('.')

            // The fraction branch needs more than four characters from the dot onward and keeps
            // three digits; otherwise the first 19 characters get ".000", as for "2012-02-02
            // 00:00:00+00:00".
            if (dot > 0 && text.length - dot > 4) {
                buffer.append(text, start, dot + 4)
                start = dot
            } else if (text.length >= 19) {
                buffer.append(text, 0, 19).append(".000")
                start = 19
            } else {
                WebserviceLogger.log.warn("Invalid date format: {}", text)
                return 0
            }

            // The sign is searched from start, so the date's own hyphens are skipped; a trailing
            // 'Z' has no sign and becomes "+0000".
            dot = text.indexOf('+', start)

            if (dot < 0) {
                dot = text.indexOf('-', start)
            }

            if (dot > 0) {
                val colon = text.lastIndexOf(':')

                // Only an offset colon lies after the sign: "+02:00" becomes "+0200", giving
                // "2012-05-14T16:40:33.456+0200".
                if (colon > dot) {
                    buffer.append(text, dot, colon)
                    buffer.append(text, colon + 1, text.length)
                } else {
                    buffer.append(text, dot, text.length)
                }
            } else {
                buffer.append("+0000")
            }

            // available formats

            return if (iso) {
                ISO_FORMAT_T.parse(buffer.toString())?.time ?: 0L
            } else {
                DATE_TIME_SPACE_FORMAT.parse(buffer.toString())?.time ?: 0L
            }
        } catch (e: ParseException) {
            WebserviceLogger.log.warn("Invalid date format: {}", text, e)
            return 0
        }
    }

    @JvmStatic
    fun parseTimestamp(text: String): Long {
        // Input containing 'T' uses the ISO pattern, anything else the space pattern.
        return parseDateTime(text, text.contains("T"))
    }

    init {
        DATE_TIME_SPACE_FORMAT = SimpleDateFormat(
            "yyyy-MM-dd' 'HH:mm:ss.SSSZ", Locale.US
        )

        ISO_FORMAT_T = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US
        )

        // The literal 'Z' is correct only because this formatter is set to GMT below.
        ISO_OUTPUT_FORMAT = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
        )

        DATE_TIME_SPACE_FORMAT.setTimeZone(GMT)
        ISO_FORMAT_T.setTimeZone(GMT)
        ISO_OUTPUT_FORMAT.setTimeZone(GMT)
    }
}
