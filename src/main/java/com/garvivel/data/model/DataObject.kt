package com.garvivel.data.model

/**
 * Base class for model data-objects.
 * Equality compares the `identifier` field of both objects.
 */
abstract class DataObject(val identifier: String, @Transient var settings: Settings? = null) {
    final override fun hashCode(): Int = identifier.hashCode()

    final override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // An exact class match is required, so objects of different classes are never equal.
        if (other?.javaClass != this.javaClass) return false
        return (other as DataObject).identifier == this.identifier
    }

    fun attach(settings: Settings?) {
        this.settings = settings
    }
}
