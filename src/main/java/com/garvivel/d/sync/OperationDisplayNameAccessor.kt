package com.garvivel.d.sync

import com.garvivel.data.model.Application
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to Application.displayName; the signature string must match the getter.
 */
internal object OperationDisplayNameAccessor : PropertyReference1Impl(Application::class.java, "displayName", "getDisplayName()Ljava/lang/String;", 0) {
    public override fun get(receiver: Any?): Any? {
        // Throws ClassCastException if the receiver is not an Application.
        return (receiver as Application).displayName
    }
}
