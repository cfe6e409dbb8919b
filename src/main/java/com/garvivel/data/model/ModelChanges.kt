/*
 * Collects pending changes for one entity type, keyed by identifier: upserts go in a map and
 * deletions in a set, and each collection is created only when first needed. Recording a change
 * for an id that has the opposite kind pending cancels that entry instead of adding a new one. The
 * take methods check the changes against a map of existing items, keep only upserts for absent ids
 * and deletions for present ids, and log the rest. Neither take method clears the recorded
 * changes.
 */
package com.garvivel.data.model

import com.garvivel.database.DatabaseUtil
import com.garvivel.model.ModelLogger

/**
 * This class keeps track of changes for one item type.
 */
class ModelChanges<EntityType: DataObject> {

    /** items that have been inserted or updated */
    private var upserts: MutableMap<String, EntityType>? = null
        private set

    /** ids of items that have been deleted */
    private var deletions: MutableSet<String>? = null
        private set

    /**
     * If the id has a pending deletion, that deletion is removed and the new value is not stored;
     * otherwise the value replaces any earlier upsert for the same id.
     */
    fun recordUpsert(value: EntityType) {
        val id = value.identifier
        val deletes = deletions
        if (deletes != null && deletes.contains(id)) {
            deletes.remove(id)
        } else {
            val updates = upserts ?: HashMap<String, EntityType>().also {
                upserts = it
            }
            updates[id] = value
        }
    }

    /**
     * A pending upsert for the key is removed and no deletion is recorded, so inserting and then
     * deleting "a" leaves nothing; a repeated deletion is kept once by the set.
     */
    fun recordDeletion(key: String) {
        val updates = upserts
        if (updates != null && updates.containsKey(key)) {
            updates.remove(key)
        } else {
            val deletes = deletions ?: HashSet<String>().also { deletions = it }
            deletes.add(key)
        }
    }

    /**
     * Example: upserts hold a and b and objs contains a, so a is logged and dropped and [b] is
     * returned; null means no upsert survived.
     */
    fun takeNewItems(objs: Map<String, EntityType>) : List<EntityType>? {
        if (DatabaseUtil.isMapEmpty(upserts)) return null
        val items = ArrayList<EntityType>()
        for (obj in upserts.orEmpty().values) {
            val k = obj.identifier
            if (!objs.containsKey(k)) {
                items.add(obj)
            } else {
                // The log key is built per type, and any entity other than the four listed throws,
                // which ends the whole call.
                ModelLogger.log.warn(
                    "try to insert existing item {}. dropping change", when (obj) {
                        is Application -> ItemKey(ItemType.Application, obj.identifier)
                        is PhoneNumber -> ItemKey(ItemType.PhoneNumber, obj.identifier)
                        is ProfileSettings -> ItemKey.PROFILE_SETTINGS
                        is WebFilter -> ItemKey.WEB_FILTER
                        else -> throw UnsupportedOperationException("invalid model classe")
                    })
            }
        }
        return if (items.isNotEmpty()) items else null
    }

    fun takeRemovedItems(objs: Map<String, EntityType>) : List<EntityType>? {
        if (deletions.isNullOrEmpty()) return null
        val removed = ArrayList<EntityType>()
        for (key in deletions.orEmpty()) {
            // The returned objects come from objs, because only ids are recorded for deletions.
            val obj = objs[key]
            if (obj != null) {
                removed.add(obj)
            } else {
                ModelLogger.log.warn("try to remove non existing item '{}'. dropping change", key)
            }
        }
        return if (removed.isNotEmpty()) removed else null
    }

}
