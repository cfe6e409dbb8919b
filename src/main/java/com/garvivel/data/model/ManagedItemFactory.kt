/*
 * Stores Application objects in Settings: load looks them up by identifier, save returns a copy,
 * and update reports changed columns to any observer before adding the item.
 */
package com.garvivel.data.model

object ManagedItemFactory : EntityStore<Application> {
    override fun load(identifier: String, settings: Settings): Application? =
            settings.findItem(identifier)

    override fun save(orig: Application): Application = Application(orig)

    override fun update(obj: Application, props: Set<String>, settings: Settings) {
        settings.observer?.updateApplicationColumns(obj, props)
        settings.addItem(obj)
    }
}
