/*
 * isEnabled looks only at host and port, so a null host or port 0 disables it whatever the
 * secondary pair holds.
 */
package com.garvivel.core.proxy

/**
 * The filtering proxy's address, and a second (SOCKS) one where there is one.
 */
data class ProxySettings @JvmOverloads constructor(
    val host: String?,
    val port: Int,
    val secondaryHost: String? = null,
    val secondaryPort: Int = 0
) {
    val isEnabled: Boolean
        get() = !host.isNullOrEmpty() && port > 0
}
