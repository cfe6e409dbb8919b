/*
 * Mutable property reference to WebFilter.filterMode, paired with a setter lambda in
 * WebFilterBuilder.withFilterMode; set casts to WebFilterMode, so null or another type throws.
 */
package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object FilterModeProperty : MutablePropertyReference1Impl(
    WebFilter::class.java,
    "filterMode",
    "getFilterMode()Lcom/garvivel/model/settings/WebFilterMode;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as WebFilter).filterMode

    override fun set(receiver: Any?, value: Any?) {
        (receiver as WebFilter).filterMode = value as WebFilterMode
    }
}
