/*
 * Holds the per-request filtering state for one proxied exchange. It reads the policy once, when
 * built, from the settings of `serverContext.findPendingUpload()`, and exposes flags derived from
 * it. Host checks classify the request's host against fixed portal and service domains.
 * `checkMapsReferer` combines those checks with a content-type test on the response, or on the
 * request's Accept header when there is no response yet. It then resolves the Referer into an
 * absolute URI. The fields `handler`, `message` and `isBlocked` start empty or false and are left
 * for other pipeline code to set.
 */
package com.garvivel.app.restriction

import com.google.common.net.MediaType
import com.garvivel.analyzer.CategorySet
import com.garvivel.app.profile.ProfileMigrator
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.proxy.xol.XolListLoader
import com.garvivel.clock.MediaTypes.cssType
import com.garvivel.clock.Payload.Companion.isJavascript
import com.garvivel.clock.MediaTypes.parseMediaType
import com.garvivel.data.model.WebFilterMode
import com.garvivel.data.model.Settings
import com.garvivel.server.http.HttpExchange
import com.garvivel.database.DatabaseUtil.Companion.isNotEmpty
import io.netty.handler.codec.http.HttpHeaderNames.ACCEPT
import io.netty.handler.codec.http.HttpHeaderNames.CONTENT_TYPE
import io.netty.handler.codec.http.HttpHeaderNames.REFERER
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import java.net.URI
import java.net.URISyntaxException

/**
 * A new instance is created for each request by `RequestFilterHandler.onRequestStart`.
 */
class FilterContext(_httpCtxt: HttpExchange, val serverContext: SyncManager, val library: XolListLoader) {
    private val httpContext = _httpCtxt
    var handler: FilterAction? = null
    var message: ProfileMigrator? = null
    /**
     * Read once at construction, so later settings changes are not seen by this context; it is
     * null when there is no pending upload or it carries no settings.
     */
    private val policy: Settings? = serverContext.findPendingUpload()?.settings
    var isBlocked = false
    val categories = CategorySet().apply { loadDefaults() }

    val hasPolicy: Boolean
        get() = policy != null

    /**
     * False when the policy, its web filter section or the flag is missing, so only an explicit
     * true enables it.
     */
    val isPolicyEnabled: Boolean
        get() = policy?.webFilter?.downloadBlocked == true

    /**
     * Falls back to `Disabled` if any link in the chain (policy, web filter, filter mode) is null.
     */
    val mode: WebFilterMode
        get() = policy?.webFilter?.filterMode ?: WebFilterMode.Disabled

    /**
     * Exact host comparison: other subdomains do not match, and a null host gives false.
     */
    val isPortalHost: Boolean
        get() = (httpContext.host == "www.portal.example" || httpContext.host == "search.portal.example")

    val isServiceDomain: Boolean
        get() {
            val str = httpContext.host
            // The leading dot in each suffix means the bare domains themselves do not match, while
            // the third host must match exactly.
            return (str?.endsWith(".service.example") == true || str?.endsWith(".messenger.example") == true || str == "family.partner.example")
        }

    // Looks for Google Maps referrals from outside the service hosts; a match currently has no effect.
    fun checkMapsReferer(isApp: Boolean, response: HttpResponse?) {
        // Passes for app requests to other hosts when either a 200 response has non-text content
        // or there is no response and Accept asks for text. For example, a 200 "image/png"
        // response qualifies and a 200 "text/html" response does not.
        if (isApp && ((!isPortalHost && !isServiceDomain)) && ((response != null && response.status().code() == HttpResponseStatus.OK.code() && !isTextContentType(response.headers()[CONTENT_TYPE]))
                    || (response == null && isTextContentType(httpContext.request.headers()[ACCEPT])))
        ) {
            val referer = resolveReferer()
            // With a null host, `endsWith` yields null and `== false` fails, so a missing host
            // never matches.
            if (referer?.host?.let { "maps.google.com" == it } == true && httpContext.host?.endsWith("google.com") == false) {
            }
        }
    }

    /**
     * Returns an absolute URI, resolving a relative Referer against the request URI. It returns
     * null if the header is absent, cannot be parsed (a warning is logged) or is relative with no
     * request URI.
     */
    private fun resolveReferer(): URI? {
        var referer: URI? = null
        val refererHeader = httpContext.request.headers()[REFERER]
        if (refererHeader != null) {
            try {
                referer = URI(refererHeader)
                if (!referer.isAbsolute) {
                    referer = httpContext.uri?.resolve(referer)
                }
            } catch (e: URISyntaxException) {
                ServiceLogger.log.warn("failed to parse referer header", e)
            }
        }
        return referer
    }

    /**
     * Example: "text/html; charset=utf-8" is cut to "text/html", which is text, so the result is
     * true; "text/css" and JavaScript types give false.
     */
    private fun isTextContentType(contentTypeHeader: String?): Boolean {
        if (contentTypeHeader != null && isNotEmpty(contentTypeHeader)) {
            for (value in splitHeaderValues(contentTypeHeader)) {
                val mediaType = parseMediaType(value, null)
                if (mediaType != null && mediaType.`is`(MediaType.ANY_TEXT_TYPE) && !mediaType.isJavascript() && !mediaType.`is`(
                        cssType
                    ))
                    return true
            }
        }
        return false
    }

    companion object {
        /**
         * Splits header values by comma, removing empty tokens.
         */
        private fun splitHeaderValues(headerValues: String): Array<String> {
            var headerValues = headerValues
            // Only the part before the first ';' is examined, so in "text/html;q=0.9,image/png"
            // the "image/png" token is never seen; a ';' at index 0 is not stripped because `end`
            // must be > 0.
            val end = headerValues.indexOf(';')
            if (end > 0) {
                headerValues = headerValues.substring(0, end)
            }
            return if (headerValues.contains(",")) {
                // Only trailing empty tokens are dropped, so "a,,b," gives ["a", "", "b"]; tokens
                // are not trimmed of spaces.
                headerValues.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            } else {
                arrayOf(headerValues)
            }
        }
    }
}
