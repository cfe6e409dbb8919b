package com.garvivel.data.model

/**
 * Concrete change type created by ObjectChangeBuilder for Profile edits.
 */
internal class ManagedAppChange(timestamp: Long, old: Profile, new: Profile, changes: Set<String>) : ObjectChange<Profile>(timestamp, old, new, changes)
