/*
 * isBlockedHost is false for a null host and otherwise looks the lower-cased host up in the set.
 */
package com.garvivel.server.policy

object ContentPolicy {
    /** hosts whose content is always blocked, whatever the profile; none are known */
    private val blockedHosts = emptySet<String>()

    @JvmStatic
    fun isBlockedHost(host: String?): Boolean = host != null && host.lowercase() in blockedHosts
}
