package com.garvivel.data.model

import com.garvivel.kill.TimeSettings

internal class ObjectChangeBuilder(old: Profile) : ChangeBuilder2<Profile>(old, ManagedItemFactory) {
    fun setBlocked(blocked: Boolean): ObjectChangeBuilder {
        // Setters only record a deferred assignment keyed by property name; nothing changes until
        // commit, and a repeat call for the same property replaces the earlier one.
        propertyAccessors.putAccessor(Profile::blocked, PropertyAccessor(Profile::blocked, { it.blocked = blocked }))
        return this
    }

    fun setDisplayName(displayName: String?): ObjectChangeBuilder {
        propertyAccessors.putAccessor(Profile::displayName, PropertyAccessor(Profile::displayName, { it.displayName = displayName }))
        return this
    }

    fun setTimeSettings(value: TimeSettings): ObjectChangeBuilder {
        propertyAccessors.putAccessor(Profile::timeSettings, PropertyAccessor(Profile::timeSettings, { it.timeSettings = value }))
        return this
    }

    public override fun createChange(timestamp: Long, old: Profile, new: Profile, changes: Set<String>): ObjectChange<Profile> =
            ManagedAppChange(timestamp, old, new, changes)
}
