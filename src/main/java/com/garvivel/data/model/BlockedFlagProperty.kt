/*
 * Hand-built mutable property reference for PhoneNumber.blocked; get and set cast their arguments,
 * so a wrong receiver or a null or non-Boolean value throws.
 */
package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object BlockedFlagProperty : MutablePropertyReference1Impl(
    PhoneNumber::class.java,
    "blocked",
    "isBlocked()Z",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as PhoneNumber).blocked

    override fun set(receiver: Any?, value: Any?) {
        (receiver as PhoneNumber).blocked = value as Boolean
    }
}
