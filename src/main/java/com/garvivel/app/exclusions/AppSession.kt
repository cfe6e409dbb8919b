/*
 * Names a running app by app id and user. The sessionId is left out of equals and hashCode, so a
 * session built with a null sessionId matches a started one that has a real id.
 */
package com.garvivel.app.exclusions

import java.util.Objects

class AppSession(@JvmField val appId: String, @JvmField val sessionId: String?, @JvmField val user: String) {
    override fun hashCode(): Int {
        return Objects.hash(appId, user)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other is AppSession) {
            return (other.appId == appId) && (other.user == user)
        }
        return false
    }
}
