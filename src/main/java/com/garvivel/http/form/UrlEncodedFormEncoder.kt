/*
 * Writes parameters as name=value pairs joined by '&', escaping names and values with Guava's
 * form-parameter escaper; it writes no footer or trailer.
 */
package com.garvivel.http.form

import com.google.common.net.UrlEscapers

class UrlEncodedFormEncoder() : FormEncoder() {

    override fun contentType(): String {
        return "application/x-www-form-urlencoded;charset=UTF-8"
    }

    /**
     * Puts the '&' before every pair except the first, so adding a=1 and then b=2 gives a=1&b=2.
     */
    private var hasParameters = false

    private fun escape(input: String): String =
        UrlEscapers.urlFormParameterEscaper().escape(input)

    override fun writeParameter(name: String, value: String?, encode: Boolean) {
        if (hasParameters) {
            appendChar('&')
        } else {
            hasParameters = true
        }
        appendUtf8(escape(name)).appendChar('=')
    }

    override fun appendValue(str: String) {
        // An empty value writes nothing after '=', giving "name=".
        if (!str.isEmpty()) {
            super.appendValue(escape(str))
        }
    }

    override fun endParameter() {}

    // the body ends with the last value: a url-encoded form has no trailer
    override fun writeTrailer() {}
}
