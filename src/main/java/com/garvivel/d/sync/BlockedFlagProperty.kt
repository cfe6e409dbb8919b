/*
 * Reflective reference to PhoneNumber.blocked; get throws ClassCastException unless the receiver
 * is a PhoneNumber, else returns the flag boxed.
 */
package com.garvivel.d.sync

import com.garvivel.data.model.PhoneNumber
import kotlin.jvm.internal.PropertyReference1Impl

internal object BlockedFlagProperty : PropertyReference1Impl(PhoneNumber::class.java, "blocked", "isBlocked()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as PhoneNumber).blocked
    }
}
