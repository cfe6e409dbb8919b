/*
 * Mutable web filter settings; the copy constructor snapshots both fields, and edit() wraps this
 * instance in a WebFilterBuilder.
 */
package com.garvivel.data.model

class WebFilter : DataObject {

    constructor(identifier: String, settings: Settings) : super(identifier, settings)

    internal constructor(k: WebFilter) : super(k.identifier) {
        filterMode = k.filterMode
        downloadBlocked = k.downloadBlocked
    }

    var filterMode: WebFilterMode = WebFilterMode.Disabled
    /**
     * Named isDownloadBlocked to match the getter signature that DownloadBlockedProperty declares.
     */
    @get:JvmName("isDownloadBlocked")
    var downloadBlocked: Boolean = false

    fun edit(): WebFilterBuilder {
        return WebFilterBuilder(this)
    }
}
