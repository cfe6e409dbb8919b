package com.garvivel.data.model

/**
 * Concrete change type created by ObjectChangeBuilder for Application edits.
 */
internal class ManagedAppChange(timestamp: Long, old: Application, new: Application, changes: Set<String>) : ObjectChange<Application>(timestamp, old, new, changes)
