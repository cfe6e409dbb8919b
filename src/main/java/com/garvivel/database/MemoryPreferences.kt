/*
 * Keeps preferences in an in-memory HashMap. Reads use safe casts, so a value stored as another
 * type reads as null, and putLong only ever stores Longs.
 */
package com.garvivel.database

class MemoryPreferences: Preferences() {
    private val values = HashMap<String, Any>()

    override fun readBoolean(key: String) = values[key] as? Boolean
    override fun readInt(key: String) = values[key] as? Int
    override fun readLong(key: String) = values[key] as? Long
    override fun readString(key: String) = values[key] as? String
    override fun putLong(key: String, value: Long) {
        if (value != null) values[key] = value else values.remove(key)
    }
}
