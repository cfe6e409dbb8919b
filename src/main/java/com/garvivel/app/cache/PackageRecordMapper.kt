/*
 * Turns each cursor row into an AppEntry and puts it in the caller's map under the row's id
 * string, so a later row with the same id replaces the earlier one; rows with a blank package name
 * or an empty id are skipped.
 */
package com.garvivel.app.cache

import com.garvivel.database.Cursor

internal class PackageRecordMapper(private val entries: HashMap<String, AppEntry>) :
    (Cursor) -> Boolean {
    override fun invoke(r: Cursor): Boolean {
        val packageName = r.getString(1)
        val idString = r.getString(0)
        if (!(packageName.isNullOrBlank() || idString.isNullOrEmpty())) {
            // When the state ordinal in column 3 yields no SyncState, the entry falls back to
            // SyncState.OK.
            val entry = AppEntry(
                EnumLookup.fromOrdinal(r.getInt(3)) ?: SyncState.OK,
                r.getLong(4),
                packageName, r.getInt(2)
            )
            entries[idString] = entry
        }
        return true
    }
}
