/*
 * Reflective reference to WebFilter.downloadBlocked matching isDownloadBlocked()Z; a receiver that
 * is not a WebFilter throws ClassCastException in get.
 */
package com.garvivel.d.sync

import com.garvivel.data.model.WebFilter
import kotlin.jvm.internal.PropertyReference1Impl

internal object DownloadBlockedProperty : PropertyReference1Impl(WebFilter::class.java, "downloadBlocked", "isDownloadBlocked()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as WebFilter).downloadBlocked
    }
}
