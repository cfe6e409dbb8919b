/*
 * Mutable property reference to PhoneNumber.label behaving like LabelAccessor: null labels are
 * written through, and other value types throw on the cast.
 */
package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object LabelProperty : MutablePropertyReference1Impl(
    PhoneNumber::class.java,
    "label",
    "getLabel()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as PhoneNumber).label

    override fun set(receiver: Any?, value: Any?) {
        (receiver as PhoneNumber).label = value as String?
    }
}
