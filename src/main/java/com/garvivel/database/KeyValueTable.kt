/*
 * Stores preferences as rows of a two-column table with a unique name and a text value. Reads use
 * querySingle on the name and return null for a missing key or a logged SQLException. Writes
 * update first and insert only when no row changed. Every database call holds the Database's
 * monitor, so it is serialized with other code locking the same object.
 */
package com.garvivel.database

import java.sql.SQLException

/**
 * A generic key-value table
 */
open class KeyValueTable(protected val database: Database, val tableName: String): Preferences() {
	fun createTable(schema: Schema) {
		schema.createTable(tableName,
				ColumnDefinition("name", ColumnType.CHAR, 64, ColumnConstraint.UNIQUE),
				ColumnDefinition("value", ColumnType.CHAR, 128))
	}

	private fun <T> queryValue(key: String, function: (cursor: Cursor) -> T): T? {
		return try {
			synchronized(database) {
				database.querySingle(tableName, valueColumns, "name = ?", arrayOf(key)) { function(it) }
			}
		} catch (ex: SQLException) {
			DatabaseLog.logger.error("failed to fetch value '{}'", key, ex)
			null
		}
	}

	override fun readBoolean(key: String) = queryValue(key) { r -> r.getBoolean(0) }
	override fun readInt(key: String) = queryValue(key) { r -> r.getInt(0) }
	override fun readLong(key: String) = queryValue(key) { r -> r.getLong(0) }
	override fun readString(key: String) = queryValue(key) { r -> r.getString(0) }

	private fun deleteValue(key: String) {
		try {
			synchronized(database) {
				database.delete(tableName, "name = ?", arrayOf(key))
			}
		} catch (ex: SQLException) {
			DatabaseLog.logger.error("error while deleting value {}", key, ex)
		}
	}

	/**
	 * The monitor is reentrant, so the block may call this table's methods. Failures inside
	 * putString and deleteValue are logged there and never reach this catch, so the transaction is
	 * still marked successful.
	 */
	fun runAtomically(block: () -> Unit): Boolean = try {
		synchronized(database) {
			database.beginTransaction()
			try {
				block()
				database.setTransactionSuccessful()
			} finally {
				database.endTransaction()
			}
		}
		true
	} catch (ex: SQLException) {
		DatabaseLog.logger.error("Atomic operation failed", ex)
		false
	}

	fun putBoolean(key: String, value: Boolean) = putString(key, if (value) "1" else "0")
	override fun putLong(key: String, value: Long) = putString(key, value.toString())

	fun putString(key: String, value: String?) {
		// Null or empty values delete the row, so writing "" reads back as null.
		if (value.isNullOrEmpty()) {
			deleteValue(key)
			return
		}
		try {
			val values = database.newValues(2)
			values.put("value", value)
			synchronized(database) {
				val updated = database.upsert(tableName, values, "name = ?", arrayOf(key))
				// Update and insert run under one lock, so two writers of a new key on this
				// Database cannot both insert.
				if (updated == 0L) {
					values.put("name", key)
					database.insert(tableName, values)
				}
			}
		} catch (ex: SQLException) {
			DatabaseLog.logger.error("failed to set '{}' = {}", key, value, ex)
		}
	}

	/**
	 * Clears all values
	 */
	fun clear() {
		try {
			synchronized(database) {
				database.deleteAll(tableName)
			}
		} catch (ex: SQLException) {
			DatabaseLog.logger.error("database cleanup failed", ex)
		}
	}

	companion object {
		private val valueColumns = arrayOf("value")
	}
}
