/*
 * Defines the installed_apps table that InstalledAppsCache reads and writes, with one row per
 * application holding its identifier, name, background flag, sync status ordinal and status date.
 */
package com.garvivel.app.cache

import com.garvivel.database.ColumnConstraint
import com.garvivel.database.ColumnDefinition
import com.garvivel.database.ColumnType
import com.garvivel.database.Database
import com.garvivel.database.MigrationCallback
import com.garvivel.database.Schema

class InstalledAppsSchema internal constructor() : MigrationCallback {
    override fun onCreate(db: Database, schema: Schema) {
        // Identifier is the primary key, so each app can have only one row, and identifier and
        // name are capped at 256 characters.
        val defs = arrayOf(
            ColumnDefinition("identifier", ColumnType.CHAR, 256, ColumnConstraint.PRIMARY_KEY),
            ColumnDefinition("name", ColumnType.CHAR, 256),
            ColumnDefinition("background", ColumnType.INT),
            ColumnDefinition("status", ColumnType.INT),
            ColumnDefinition("date", ColumnType.LONG)
        )
        schema.createTable("installed_apps", *defs)
    }

    override fun onUpgrade(db: Database, schema: Schema, oldVersion: Int) {

    }
}
