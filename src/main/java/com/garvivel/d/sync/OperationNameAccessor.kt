package com.garvivel.d.sync

import com.garvivel.data.model.Profile
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to Profile.displayName; the signature string must match the getter.
 */
internal object OperationNameAccessor : PropertyReference1Impl(Profile::class.java, "displayName", "getDisplayName()Ljava/lang/String;", 0) {
    public override fun get(receiver: Any?): Any? {
        // Throws ClassCastException if the receiver is not a Profile.
        return (receiver as Profile).displayName
    }
}
