/*
 * Mutable property reference to WebFilter.downloadBlocked, used by
 * WebFilterBuilder.withDownloadBlocked; get and set cast the receiver to WebFilter and the value
 * to Boolean.
 */
package com.garvivel.data.model

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object DownloadBlockedProperty : MutablePropertyReference1Impl(
    WebFilter::class.java,
    "downloadBlocked",
    "isDownloadBlocked()Z",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as WebFilter).downloadBlocked

    override fun set(receiver: Any?, value: Any?) {
        (receiver as WebFilter).downloadBlocked = value as Boolean
    }
}
