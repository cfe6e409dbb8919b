/*
 * Attaches a FilterContext to an HttpExchange through its attribute map, to be set, read and then
 * cleared; filterContextOf gives the getter to Java callers.
 */
package com.garvivel.app.restriction

import com.garvivel.server.http.HttpExchange
import io.netty.util.AttributeKey

/**
 * valueOf returns the one key registered under this name, so every call here uses the same slot.
 */
private val FILTER_CONTEXT_ATTRIBUTE_KEY = AttributeKey.valueOf<FilterContext>(FilterContext::class.java.getName())
/**
 * Valid only between set and clear. Outside that window the attribute holds null, which this
 * non-null getter cannot return.
 */
val HttpExchange.filterContext : FilterContext
    get() = attr(FILTER_CONTEXT_ATTRIBUTE_KEY).get()
fun HttpExchange.setFilterContext(value: FilterContext) {
    // A context already attached is kept, so a second call has no effect.
    attr(FILTER_CONTEXT_ATTRIBUTE_KEY).setIfAbsent(value)
}
/**
 * Resetting to null lets a later setFilterContext attach a new context.
 */
fun HttpExchange.clearFilterContext() {
    attr(FILTER_CONTEXT_ATTRIBUTE_KEY).set(null)
}

@JvmName("filterContextOf")
fun getFilterContext(exchange: HttpExchange): FilterContext = exchange.filterContext
