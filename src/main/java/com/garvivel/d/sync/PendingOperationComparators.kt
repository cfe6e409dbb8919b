/*
 * Comparators for pending operations; the public one sorts by path key, then oldest first.
 */
package com.garvivel.d.sync

import java.util.Comparator

object PendingOperationComparators {

    /**
     * Same path and timestamp compare as 0 whatever the operation; one path at times 5 and 9 gives
     * a negative result.
     */
    @JvmField
    val BY_PATH_THEN_TIME = Comparator(::compareByPathThenTime)

    private val BY_TIME = Comparator(::compareByTime)

    private fun compareByPathThenTime(lhs: PendingOperation, rhs: PendingOperation): Int =
        when {
            lhs === rhs -> 0
            else -> lhs.path.compareToKey(rhs.path).takeIf { it != 0 } ?: lhs.timestamp.compareTo(rhs.timestamp)
        }

    private fun compareByTime(lhs: PendingOperation, rhs: PendingOperation): Int =
        if (lhs === rhs) 0 else lhs.timestamp.compareTo(rhs.timestamp)
}
