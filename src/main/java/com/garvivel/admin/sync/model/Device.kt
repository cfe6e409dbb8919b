/*
 * Describes a device whose identity is its identifier alone.
 */
package com.garvivel.admin.sync.model

import java.io.File

class Device @JvmOverloads constructor(
        val identifier: String,
        val displayName: String,
        @Suppress("UNUSED_PARAMETER") druFile: File? = null,
        val level: Int = -1,
) {

    /**
     * hashCode and equals use only identifier, so devices with equal identifiers but different
     * displayName or level collapse in sets and maps.
     */
    override fun hashCode(): Int {
        return identifier.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Device) return other.identifier == identifier
        return false
    }

    /**
     * Yields only displayName.
     */
    override fun toString(): String {
        return displayName
    }
}
