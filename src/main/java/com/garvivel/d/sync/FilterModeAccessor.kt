/*
 * Property reference to WebFilter.filterMode, whose signature names WebFilterMode as the return
 * type; get casts the receiver and returns the mode.
 */
package com.garvivel.d.sync

import com.garvivel.data.model.WebFilter
import kotlin.jvm.internal.PropertyReference1Impl

internal object FilterModeAccessor : PropertyReference1Impl(WebFilter::class.java, "filterMode", "getFilterMode()Lcom/garvivel/model/settings/WebFilterMode;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as WebFilter).filterMode
    }
}
