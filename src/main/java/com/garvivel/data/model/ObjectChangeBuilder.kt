/*
 * Collects Application edits: each setter stores, under its property, an accessor that reads the
 * current value and writes the given one, then returns this so calls can be chained.
 * ManagedItemFactory is passed as the store, and createChange packages the result as a
 * ManagedAppChange.
 */
package com.garvivel.data.model

import com.garvivel.kill.TimeSettings

internal class ObjectChangeBuilder(old: Application) : DataObjectChangeBuilder<Application>(old, ManagedItemFactory) {
    fun setBlocked(blocked: Boolean): ObjectChangeBuilder {
        // The value is captured now and only written when the accessor's set runs.
        propertyAccessors.putAccessor(Application::blocked, PropertyAccessor(Application::blocked, { it.blocked = blocked }))
        return this
    }

    fun setDisplayName(displayName: String?): ObjectChangeBuilder {
        propertyAccessors.putAccessor(Application::displayName, PropertyAccessor(Application::displayName, { it.displayName = displayName }))
        return this
    }

    fun setTimeSettings(value: TimeSettings): ObjectChangeBuilder {
        propertyAccessors.putAccessor(Application::timeSettings, PropertyAccessor(Application::timeSettings, { it.timeSettings = value }))
        return this
    }

    public override fun createChange(timestamp: Long, old: Application, new: Application, changes: Set<String>): ObjectChange<Application> =
            ManagedAppChange(timestamp, old, new, changes)
}
