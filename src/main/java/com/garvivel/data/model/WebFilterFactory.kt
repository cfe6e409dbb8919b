/*
 * Keeps a single WebFilter in Settings: load ignores the identifier, update notifies any observer
 * before replacing settings.webFilter, and save returns a copy made by the copy constructor.
 */
package com.garvivel.data.model

object WebFilterFactory : EntityStore<WebFilter> {

    override fun load(identifier: String, settings: Settings): WebFilter {
        return settings.webFilter
    }

    override fun update(obj: WebFilter, props: Set<String>, settings: Settings) {
        settings.observer?.let { observer ->
            observer.updateFilterColumns(obj, props)
        }
        settings.webFilter = obj
    }

    override fun save(orig: WebFilter): WebFilter {
        return WebFilter(orig)
    }

}
