/*
 * Identifies a system user by identifier with an optional name. GUEST has no name, so it prints as
 * "__guest_account__ (null)".
 */
package com.garvivel.admin.sync.model

class SystemUser(val identifier: String, val name: String?) {

    override fun toString(): String = "$identifier ($name)"

    companion object {
        @JvmStatic
        val GUEST = SystemUser("__guest_account__", null)
    }
}
