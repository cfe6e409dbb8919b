/*
 * Loads a ResourceBundle of page templates and turns an entry into a Netty response. findPage
 * reads the HTML and its optional status key, and Page fills in the escaped address and sets the
 * type and length headers.
 */
package com.garvivel.server.pages

import com.google.common.html.HtmlEscapers
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import java.net.URI
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * The pages the proxy answers with, in a language: each key of the bundle is an HTML page in which
 * `{uri}` stands for the address asked for; a key `<page>.status` gives its status (403 if none).
 */
class PageBundle private constructor(private val pages: ResourceBundle) {

    class Page(private val html: String, private val status: HttpResponseStatus) {
        fun toHttpResponse(version: HttpVersion, uri: URI?): FullHttpResponse {
            // The address is HTML-escaped first, so a < in it is written as &lt;; a null uri fills
            // in an empty string.
            val body = html.replace("{uri}", HtmlEscapers.htmlEscaper().escape(uri?.toString() ?: ""))
            val response = DefaultFullHttpResponse(version, status, Unpooled.copiedBuffer(body, Charsets.UTF_8))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=UTF-8")
            // The length counts UTF-8 bytes, not characters: a page with one é is one byte longer
            // than its text.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
            return response
        }
    }

    fun findPage(name: String): Page? {
        if (!pages.containsKey(name)) return null
        // A key blocked.status of 451 gives the page that status; without one it gets 403, and a
        // value that is not a number makes toInt throw.
        val status = if (pages.containsKey("$name.status")) pages.getString("$name.status").toInt() else 403
        return Page(pages.getString(name), HttpResponseStatus.valueOf(status))
    }

    companion object {
        @JvmStatic
        fun getPagesBundle(baseName: String, locale: Locale): PageBundle = try {
            PageBundle(ResourceBundle.getBundle(baseName, locale))
        } catch (e: MissingResourceException) {
            // The base name goes into the message of the exception that replaces
            // MissingResourceException.
            throw IllegalStateException("missing page bundle $baseName", e)
        }
    }
}
