/*
 * Passed to DatabaseUtil.migrate; ReportStorage implements onCreate only, with an empty onUpgrade.
 */
package com.garvivel.database

/**
 * Creates a schema on a fresh database, or upgrades it from an older version.
 */
interface MigrationCallback {
	fun onCreate(db: Database, schema: Schema)
	fun onUpgrade(db: Database, schema: Schema, oldVersion: Int)
}
