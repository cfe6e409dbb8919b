/*
 * Returns a URI's explicit port or, when it has none, the default port of its scheme as URL
 * reports it; a scheme URL cannot handle is logged and leaves -1.
 */
package com.garvivel.clock

import java.net.MalformedURLException
import java.net.URI

object UriPorts {

    @JvmStatic
    fun resolvePort(uri: URI): Int {
        var port = uri.port

        if (port < 0) {
            try {
                port = uri.toURL().defaultPort
            } catch (ex: MalformedURLException) {
                UriLogging.logger().warn("Failed to extract port from URI", ex)
            }
        }

        return port
    }
}
