/*
 * A hand-built mutable property reference to PhoneNumber.displayName, named with its JVM getter
 * signature; get and set cast the receiver to PhoneNumber, so any other receiver throws
 * ClassCastException.
 */
package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Handle for PhoneNumber.displayName; set accepts null, but a non-String value fails the cast.
 */
internal object DisplayNameProperty : MutablePropertyReference1Impl(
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
