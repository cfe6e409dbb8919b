package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Same as DisplayNameProperty: nullable displayName, and the receiver must be a PhoneNumber.
 */
internal object DisplayNameAccessor : MutablePropertyReference1Impl(
    PhoneNumber::class.java,
    "displayName",
    "getDisplayName()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as PhoneNumber).displayName

    override fun set(receiver: Any?, value: Any?) {
        (receiver as PhoneNumber).displayName = value as String?
    }
}
