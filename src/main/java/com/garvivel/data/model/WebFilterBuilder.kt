/*
 * Collects pending WebFilter edits in the inherited propertyAccessors map, keyed by property name,
 * and supplies WebFilterChange as the change type.
 */
package com.garvivel.data.model

class WebFilterBuilder(obj: WebFilter) :
    DataObjectChangeBuilder<WebFilter>(obj, WebFilterFactory) {

    fun withFilterMode(value: WebFilterMode): WebFilterBuilder {
        val accessor = PropertyAccessor(FilterModeProperty) {k: WebFilter ->
            k.filterMode = value
        }
        // Keying by name means calling withFilterMode twice keeps only the last value.
        propertyAccessors["filterMode"] = accessor
        return this
    }

    fun withDownloadBlocked(downloadBlocked: Boolean): WebFilterBuilder {
        val accessor = PropertyAccessor(DownloadBlockedProperty) {k: WebFilter ->
            k.downloadBlocked = downloadBlocked
        }
        propertyAccessors["downloadBlocked"] = accessor
        return this
    }

    override fun createChange(
        l: Long,
        old: WebFilter,
        new: WebFilter,
        changes: Set<String>
    ): ObjectChange<WebFilter> {
        return WebFilterChange(l, old, new, changes)
    }

}
