/*
 * Timestamped record of items added to and removed from a settings.
 */
package com.garvivel.data.model

open class ListChange<T : DataObject> protected constructor(timestamp: Long, val settings: Settings, val added: List<T>?, val removed: List<T>?) : TimedEntity(timestamp)
