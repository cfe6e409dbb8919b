package com.garvivel.data.model

/**
 * Records a list state transition; either side may be null.
 */
internal open class ListChange<T : DataObject> protected constructor(timestamp: Long, val settings: Settings, val before: List<T>?, val after: List<T>?) : TimedEntity(timestamp)
