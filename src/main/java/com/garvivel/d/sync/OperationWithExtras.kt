package com.garvivel.d.sync

import com.garvivel.database.DatabaseUtil
import com.garvivel.data.model.ItemKey
import java.util.HashMap

class OperationWithExtras : PendingOperation {

    /**
     * Stays null when there are no extras; it is never set to an empty map.
     */
    var extras: MutableMap<String, Any?>? = null
        private set

    // copies the extras of the given operation, if any
    @JvmOverloads
    internal constructor(desc: ItemKey, timestamp: Long, operation: ChangeOperation, original: OperationWithExtras? = null) : super(desc, timestamp, operation) {
        // Empty maps are skipped, and the copy is a new map, so later puts on either map don't
        // affect the other.
        original?.extras?.takeIf { !DatabaseUtil.isMapEmpty(it) }?.let {
            extras = HashMap(it)
        }
    }

    /**
     * With no extras, this prints an empty pair of braces after the base text.
     */
    /** the extras of the operation, created on first use */
    fun getValueMap(): MutableMap<String, Any?> = extras ?: HashMap<String, Any?>().also { extras = it }

    override fun toString(): String = super.toString() + "{ " + (extras?.toString() ?: "") + " }"
}
