package com.garvivel.d.sync

import com.garvivel.data.model.PhoneNumber
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to PhoneNumber.displayName returning String; get casts the receiver and
 * throws ClassCastException on other types.
 */
internal object RuleDisplayNameAccessor : PropertyReference1Impl(PhoneNumber::class.java, "displayName", "getDisplayName()Ljava/lang/String;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as PhoneNumber).displayName
    }
}
