/*
 * Creates the extra-time request table on first setup: an integer primary key id, a path of
 * 255-length characters, request and response date, message and duration columns, and accepted and
 * isNew flags.
 */
package com.garvivel.model.requestdb

import com.garvivel.database.ColumnConstraint
import com.garvivel.database.ColumnDefinition
import com.garvivel.database.ColumnType
import com.garvivel.database.Database
import com.garvivel.database.MigrationCallback
import com.garvivel.database.Schema

/**
 * The internal constructor lets only this module create it, as RequestStore does for its
 * migration.
 */
class RequestDbCallback internal constructor() : MigrationCallback {
    override fun onCreate(db: Database, schema: Schema) {
        // The spread operator passes the definition array as the vararg column list.
        schema.createTable(
            "model_request_extratime",
            *arrayOf(
                ColumnDefinition("id", ColumnType.INT, ColumnConstraint.PRIMARY_KEY),
                ColumnDefinition("path", ColumnType.CHAR, 255),
                ColumnDefinition("date", ColumnType.LONG),
                ColumnDefinition("message", ColumnType.TEXT),
                ColumnDefinition("duration", ColumnType.INT),
                ColumnDefinition("responseDate", ColumnType.LONG),
                ColumnDefinition(
                    "responseMessage", ColumnType.TEXT
                ),
                ColumnDefinition("responseDuration", ColumnType.INT),
                ColumnDefinition("accepted", ColumnType.BOOL),
                ColumnDefinition("isNew", ColumnType.BOOL)
            )
        )
    }

    override fun onUpgrade(db: Database, schema: Schema, oldVersion: Int) {
        TODO("v1")
    }

}
