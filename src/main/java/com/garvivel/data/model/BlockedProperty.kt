/*
 * Mutable property reference to PhoneNumber.blocked with the same getter, setter and casts as
 * BlockedFlagProperty; wrong receiver or value types throw.
 */
package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object BlockedProperty : MutablePropertyReference1Impl(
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
