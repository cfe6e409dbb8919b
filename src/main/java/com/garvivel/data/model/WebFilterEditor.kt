/*
 * Writes the filter mode and download flag directly onto the wrapped WebFilter, without recording
 * a change.
 */
package com.garvivel.data.model

class WebFilterEditor(private val w: WebFilter) {

    fun setFilterMode(value: WebFilterMode) {
        w.filterMode = value
    }

    fun setDownloadBlocked(downloadBlocked: Boolean) {
        w.downloadBlocked = downloadBlocked
    }
}
