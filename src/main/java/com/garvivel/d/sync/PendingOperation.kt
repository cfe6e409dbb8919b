/*
 * Immutable record of one change operation on an item key at a timestamp; equals, hashCode and
 * compareTo all read the same three fields, so hashed and sorted collections see the same
 * identity.
 */
package com.garvivel.d.sync

import com.google.common.base.Objects
import com.garvivel.data.model.ItemKey

open class PendingOperation protected constructor(val path: ItemKey, val timestamp: Long, val operation: ChangeOperation) : Comparable<PendingOperation> {

    /**
     * Hashes exactly the fields equals compares, so two equal operations always land in the same
     * bucket.
     */
    override fun hashCode(): Int {
        return Objects.hashCode(path, timestamp, operation)
    }

    override fun equals(other: Any?): Boolean {
        if (other is PendingOperation) {
            return when {
                // Any single differing field makes the operations unequal; the order of these
                // checks does not change the result.
                timestamp != other.timestamp -> false
                operation != other.operation -> false
                path != other.path -> false
                else -> true
            }
        }
        return false
    }

    override fun toString(): String = operation.name + " '" + path + "'"

    override fun compareTo(other: PendingOperation): Int {
        // Oldest first; operations with equal timestamps are then ordered by path key, then by
        // operation, so the order agrees with equals.
        var cmp = timestamp.compareTo(other.timestamp)
        if (cmp == 0) {
            cmp = path.compareToKey(other.path)
        }
        if (cmp == 0) {
            cmp = operation.compareTo(other.operation)
        }
        return cmp
    }
}
