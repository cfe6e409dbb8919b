/*
 * Timestamped record of one object's old and new state and the names of the properties that
 * changed; hasChanged compares a property's name against that set.
 */
package com.garvivel.data.model

import kotlin.reflect.KProperty1

open class ObjectChange<T : DataObject> protected constructor(timestamp: Long,
                                                              private val old: T,
                                                              val new: T,
                                                              private val changes: Set<String>
) : TimedEntity(timestamp) {
    val settings: Settings

    init {
        assert(old.identifier == new.identifier) {
            "old and new object must have the same identifier (${old.identifier} ≠ ${new.identifier}"
        }

        // The new object must already have settings attached, or this throws.
        this.settings = new.settings!!
    }

    fun hasChanged(property: KProperty1<in T, *>): Boolean = changes.contains(property.name)
}
