package com.garvivel.d.sync

import com.garvivel.database.DatabaseUtil
import com.garvivel.data.model.PathKey
import java.util.HashMap

class OperationWithExtras : PendingOperation {

    /**
     * Stays null when there are no extras; it is never set to an empty map.
     */
    private var extras: MutableMap<String, Any?>? = null

    // copies the extras of the given operation, if any
    @JvmOverloads
    private constructor(desc: PathKey, timestamp: Long, operation: ChangeOperation, original: OperationWithExtras? = null) : super(desc, timestamp, operation) {
        // Empty maps are skipped, and the copy is a new map, so later puts on either map don't
        // affect the other.
        original?.extras?.takeIf { !DatabaseUtil.isMapEmpty(it) }?.let {
            extras = HashMap(it)
        }
    }

    /**
     * With no extras, this prints an empty pair of braces after the base text.
     */
    override fun toString(): String = super.toString() + "{ " + (extras?.toString() ?: "") + " }"
}
