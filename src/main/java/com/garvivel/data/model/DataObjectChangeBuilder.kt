/*
 * Records property setters in propertyAccessors and applies them on commit. A detached object
 * takes the setters directly, and commit returns null. Otherwise, under the settings lock, the
 * object is reloaded through factory and the setters run on a copy. The names whose value changed
 * are collected, the copy is stored through factory.update, and createChange builds the
 * ObjectChange from the old and new objects.
 */
package com.garvivel.data.model

import kotlin.reflect.KProperty1

abstract class DataObjectChangeBuilder<T : DataObject>(obj: T, private val factory: EntityStore<T>) {
    private val identifier = obj.identifier
    /**
     * Captured once here, so settings attached to obj later are not seen by commit.
     */
    private val settings: Settings? = obj.settings
    // Objects not attached to settings are modified in place
    private val baseObject = if (settings == null) obj else null

    protected val propertyAccessors = HashMap<String, PropertyAccessor<T>>()

    /**
     * Keyed by property name, so a second accessor for the same property replaces the first.
     */
    protected fun HashMap<String, PropertyAccessor<T>>.putAccessor(
            key: KProperty1<T, *>,
            value: PropertyAccessor<T>) {
        this[key.name] = value
    }

    @JvmOverloads
    fun commit(dispatchEvents: Boolean, timestamp: Long? = null): ObjectChange<T>? {
        val change: ObjectChange<T>?
        if (baseObject != null) {
            // A detached object has no settings, so there is no lock, event or change record;
            // accessors apply directly.
            assert(baseObject.settings == null)
            for (h in propertyAccessors) {
                h.value.set(baseObject)
            }
            change = null
        } else {
            // Loading, comparing and dispatching all happen under the settings lock, so the change
            // sees one consistent state.
            synchronized(settings!!) {
                change = buildChange(timestamp ?: settings.timestamp, settings)
                if (dispatchEvents && change != null) {
                    settings.dispatchEvents(listOf<TimedEntity>(change!!))
                }
            }
        }

        return change
    }

    private fun buildChange(timestamp: Long, settings: Settings): ObjectChange<T>? {
        var result: ObjectChange<T>? = null
        // If the settings no longer hold the object, nothing changes and commit returns null.
        val obj = factory.load(identifier, settings)
        if (obj != null && propertyAccessors.size > 0) {
            // Setters run on a copy so old and new values can be compared; the loaded object keeps
            // its old values.
            val copy = factory.save(obj)
            val changes = HashSet<String>(propertyAccessors.size)

            for ((name, prop) in propertyAccessors) {
                prop.set(copy)
                // Compared with equals: setting displayName to the value it already holds records
                // nothing, so a commit in which no value changes returns null.
                if (prop.get(obj) != prop.get(copy)) {
                    changes.add(name)
                }
            }

            if (!changes.isEmpty()) {
                // This must precede createChange, because ObjectChange requires new.settings to be
                // non-null.
                copy.settings = settings
                factory.update(copy, changes, settings)
                // The old object is detached, so only the copy stays attached to settings.
                obj.settings = null
                result = createChange(timestamp, obj, copy, changes)
            }
        }

        // Recorded setters are dropped whether or not anything changed.
        propertyAccessors.clear()
        return result
    }

    protected abstract fun createChange(timestamp: Long, oldObject: T, newObject: T, changes: Set<String>): ObjectChange<T>
}
