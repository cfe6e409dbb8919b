/*
 * Records pending upserts of Application and PhoneNumber objects in two ModelChanges buffers and
 * applies them to the owning Settings on collect. Under a lock on the Settings, each kind is
 * diffed against its current map, the observer is told of inserts and deletes, and a copied map
 * holding the changes replaces the one in Settings. Each kind that changed yields one delta, items
 * before widgets, and both carry the same timestamp.
 */
package com.garvivel.data.model

import java.util.concurrent.ConcurrentHashMap

class ChangeBuilder(private val settings: Settings) {
    private val items = ModelChanges<Application>()
    private val widgets = ModelChanges<PhoneNumber>()

    @JvmOverloads
    fun collect(all: Boolean, t: Long? = null): List<com.garvivel.data.model.ListChange<*>> =
        mutableListOf<ListChange<*>>().apply {
            synchronized(settings) {
                // An explicit t wins; otherwise the Settings time is read once, so both deltas
                // share one value.
                val timestamp = t ?: settings.timestamp
                applyItems(timestamp)?.let { add(it) }
                applyWidgets(timestamp)?.let { add(it) }
            }
        }

    fun getItems() = items
    fun getWidgets() = widgets

    fun withItem(item: Application): ChangeBuilder = this.also { items.recordUpsert(item) }
    fun withWidget(item: PhoneNumber): ChangeBuilder = this.also { widgets.recordUpsert(item) }

    private fun applyItems(timestamp: Long): ItemDelta? {
        var currentItems = settings.items
        val added = items.takeNewItems(currentItems)
        val removed = items.takeRemovedItems(currentItems)
        // With nothing pending for this kind there are no observer calls, no map swap and no delta
        // in the collected list.
        if (added == null && removed == null) return null
        added?.let { settings.observer?.insertApplications(it) }
        removed?.let { settings.observer?.deleteApplications(it) }
        // Changes go into a copy that is swapped in whole, so code iterating the old map never
        // sees a half-applied batch.
        currentItems = ConcurrentHashMap(currentItems)
        added?.forEach {
            it.attach(settings)
            currentItems[it.identifier] = it
        }
        removed?.forEach {
            currentItems.remove(it.identifier)
            it.attach(null)
        }
        settings.items = currentItems
        return ItemDelta(timestamp, settings, added, removed)
    }

    private fun applyWidgets(timestamp: Long): ObjectDelta? {
        var currentItems = settings.widgets
        val added = widgets.takeNewItems(currentItems)
        val removed = widgets.takeRemovedItems(currentItems)
        if (added == null && removed == null) return null
        added?.let { settings.observer?.insertPhoneNumbers(it) }
        removed?.let { settings.observer?.deletePhoneNumbers(it) }
        currentItems = ConcurrentHashMap(currentItems)
        added?.forEach {
            it.attach(settings)
            currentItems[it.identifier] = it
        }
        removed?.forEach {
            currentItems.remove(it.identifier)
            it.attach(null)
        }
        settings.widgets = currentItems
        return ObjectDelta(timestamp, settings, added, removed)
    }
}
