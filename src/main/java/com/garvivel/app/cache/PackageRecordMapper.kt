package com.garvivel.app.cache

import com.garvivel.database.Cursor

/**
 * Row callback that fills entries keyed by column 0; it always returns true, so every row is
 * visited.
 */
internal class PackageRecordMapper(private val entries: HashMap<String, AppEntry>) :
    (Cursor) -> Boolean {
    override fun invoke(r: Cursor): Boolean {
        val packageName = r.readString(1)
        val idString = r.readString(0)
        // Rows without a package name or id are skipped, and a repeated id replaces the earlier
        // entry.
        if (!(packageName.isNullOrBlank() || idString.isNullOrEmpty())) {
            val entry = AppEntry(
                AppStatus.fromOrdinal(r.readInt(3)) ?: AppStatus.OK,
                r.readLong(4),
                packageName, r.readInt(2)
            )
            entries[idString] = entry
        }
        return true
    }
}
