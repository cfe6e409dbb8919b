/*
 * Adapts the generic SQL schema to Derby: the version lives in a Derby database property keyed by
 * namespace, and renames and several column types use Derby syntax.
 */
package com.garvivel.database2

import com.garvivel.database.ColumnDefinition
import com.garvivel.database.ColumnType
import com.garvivel.database.SqlSchema
import com.garvivel.database2.DerbyDatabase.Companion.namespaceOf

/**
 * SQL schema implementation for Derby databases
 */
class DerbySchema(private val database: DerbyDatabase) : SqlSchema(database) {
    override fun getVersion(): Int {
        // An unset property yields SQL NULL, which JDBC getInt returns as 0, so a fresh database
        // reports version 0.
        database.connection.prepareStatement("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY(?)").use {
            it.setString(1, "com.garvivel.schema.version.${database.namespaceOf()}")
            val resultSet = it.executeQuery()
            if (resultSet != null && resultSet.next()) {
                return resultSet.getInt(1)
            } else {
                return 0
            }
        }
    }

    override fun setVersion(version: Int) {
        database.connection.prepareCall("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)").use {
            it.setString(1, "com.garvivel.schema.version.${database.namespaceOf()}")
            // Derby database properties are strings, so the number is written as decimal text.
            it.setString(2, version.toString())
            it.execute()
        }
    }

    override fun renameTable(from: String, to: String) {
        // Uses Derby's RENAME TABLE form in place of the base class's ALTER TABLE ... RENAME TO.
        database.execute("RENAME TABLE $from TO $to", null)
    }

    override fun sqlTypeOf(type: ColumnType) = when (type) {
        ColumnType.IDENTITY -> "INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY"
        ColumnType.BOOLEAN -> "BOOLEAN"
        ColumnType.TEXT -> "LONG VARCHAR"
        // BINARY maps to VARCHAR; appendColumnOptions then adds FOR BIT DATA so that Derby stores
        // bytes.
        ColumnType.BINARY -> "VARCHAR"
        else -> super.sqlTypeOf(type)
    }

    override fun appendColumnOptions(builder: StringBuilder, field: ColumnDefinition) {
        super.appendColumnOptions(builder, field)
        // Appended after the length, e.g. BINARY with length 16 gives VARCHAR(16) FOR BIT DATA.
        if (field.type == ColumnType.BINARY) {
            builder.append(" FOR BIT DATA")
        }
    }
}
