/*
 * Strips the brackets and one trailing dot before IDN conversion, so Example.ORG. becomes
 * example.org.
 */
package com.garvivel.server.net

import java.net.IDN
import java.util.Locale

object HostNormalizer {
    /** the host in lower case and ASCII, without IPv6 brackets or a trailing dot */
    @JvmStatic
    fun normalize(host: String): String =
        IDN.toASCII(host.removePrefix("[").removeSuffix("]").removeSuffix("."), IDN.ALLOW_UNASSIGNED).lowercase(Locale.ROOT)
}
