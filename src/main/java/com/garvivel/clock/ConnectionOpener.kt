/*
 * Opens a URLConnection, through the proxy when one is given. User interaction is turned off, HTTP
 * connections follow redirects, and non-negative timeouts are applied.
 */
package com.garvivel.clock

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

object ConnectionOpener {
    @JvmStatic
    fun openConnection(url : URL, proxy: Proxy?, connectTimeout: Long, readTimeout: Long): URLConnection {
        val conn = if (proxy != null) url.openConnection(proxy) else url.openConnection()
        conn.setAllowUserInteraction(false)
        if (conn is HttpURLConnection) {
            conn.instanceFollowRedirects = true
        }
        // A negative timeout leaves the connection's existing default untouched. Zero is passed
        // through as is.
        if (connectTimeout >= 0) {
            conn.connectTimeout = connectTimeout.toInt()
        }
        if (readTimeout >= 0) {
            conn.readTimeout = readTimeout.toInt()
        }
        return conn
    }
}
