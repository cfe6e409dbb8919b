/*
 * Builds a key-value table that owns its Database. Construction migrates the schema to version 1,
 * creating the table on a fresh database, and close closes that database.
 */
package com.garvivel.database

import java.io.Closeable
import java.io.IOException
import java.sql.SQLException

class ManagedKeyValueTable(db: Database, tableName: String): KeyValueTable(db, tableName), Closeable {
	init {
		try {
			database.migrate(1, SchemaCreator(this))
		} catch (ex: SQLException) {
			throw IOException(ex)
		}
	}

	constructor(driver: DatabaseDriver, tableName: String): this(Database(driver), tableName)

	override fun close() {
		database.close()
	}
}
