package com.garvivel.d.sync

import com.garvivel.data.model.Profile
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to Profile.blocked; the signature string must match getBlocked()Z.
 */
internal object OperationBlockedAccessor : PropertyReference1Impl(Profile::class.java, "blocked", "getBlocked()Z", 0) {
    override fun get(receiver: Any?): Any? {
        // Throws ClassCastException if the receiver is not a Profile.
        return (receiver as Profile).blocked
    }
}
