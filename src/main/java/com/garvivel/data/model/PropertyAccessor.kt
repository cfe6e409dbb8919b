/*
 * Pairs a way to read an object's value with a way to write one.
 */
package com.garvivel.data.model

class PropertyAccessor<T : DataObject>(
        val get: (T) -> Any?,
        val set: (T) -> Unit
)
