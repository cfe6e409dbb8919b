package com.garvivel.d.sync

import com.garvivel.data.model.Application
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to Application.blocked; the signature string must match getBlocked()Z.
 */
internal object OperationBlockedAccessor : PropertyReference1Impl(Application::class.java, "blocked", "getBlocked()Z", 0) {
    override fun get(receiver: Any?): Any? {
        // Throws ClassCastException if the receiver is not an Application.
        return (receiver as Application).blocked
    }
}
