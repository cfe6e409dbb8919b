/*
 * Acts as the migration callback that creates the owner's key-value table when the schema is new.
 */
package com.garvivel.database

internal class SchemaCreator(private val owner: ManagedKeyValueTable): MigrationCallback {
	override fun onCreate(db: Database, schema: Schema) {
		owner.createTable(schema)
	}

	override fun onUpgrade(db: Database, schema: Schema, oldVersion: Int) {
		TODO("v1")
	}
}
