/*
 * Turns schema operations into SQL statement strings and runs each one through the database
 * driver's execute. createTable writes one "name type options DEFAULT constraint" clause per
 * column. Subclasses can change the type names through sqlTypeOf and add column text through
 * appendColumnOptions. Table, column and index names and default values are joined into the SQL
 * exactly as given.
 */
package com.garvivel.database

abstract class SqlSchema protected constructor(private val database: DatabaseDriver) : Schema {
    final override fun createTable(
        table: String,
        vararg fields: ColumnDefinition
    ) {
        val builder = StringBuilder("CREATE TABLE ").append(table).append(" (")
        for (field in fields) {
            builder.append(field.name).append(" ").append(sqlTypeOf(field.type))
            appendColumnOptions(builder, field)
            // Null and empty defaults both add nothing; the value is inserted unquoted, so a
            // string literal must carry its own quotes.
            if (!field.defaultValue.isNullOrEmpty()) {
                builder.append(" DEFAULT ").append(field.defaultValue)
            }

            field.constraint?.let {
                builder.append(" ")
                when (it) {
                    ColumnConstraint.PRIMARY_KEY -> {
                        builder.append("PRIMARY KEY")
                    }
                    ColumnConstraint.UNIQUE -> {
                        builder.append("UNIQUE")
                    }
                    ColumnConstraint.NOT_NULL -> {
                        builder.append("NOT NULL")
                    }
                }
            }

            builder.append(",")
        }
        // Removes the comma after the last column, e.g. "a INT,b TEXT," ends as "a INT,b TEXT)".
        builder.deleteCharAt(builder.length - 1)
        builder.append(")")
        database.execute(builder.toString())
    }

    /**
     * Append additional column options
     */
    protected open fun appendColumnOptions(builder: StringBuilder, field: ColumnDefinition) = with(builder) {
        // A length is written only for types whose hasLength is true and only when it is positive,
        // so the default 0 leaves e.g. VARCHAR without a size.
        if (field.type.hasLength() && field.length > 0) {
            append("(").append(field.length)
                    .append(")")
        }
    }

    protected open fun sqlTypeOf(type: ColumnType): String = when (type) {
        // IDENTITY carries NOT NULL itself; createTable then adds PRIMARY KEY from the column's
        // forced constraint.
        ColumnType.IDENTITY -> "INTEGER NOT NULL AUTOINCREMENT"
        ColumnType.BOOLEAN -> "BOOLEAN"
        ColumnType.INT -> "INT"
        ColumnType.BIGINT -> "BIGINT"
        ColumnType.DOUBLE -> "DOUBLE"
        ColumnType.VARCHAR -> "VARCHAR"
        ColumnType.BINARY -> "VARBINARY"
        ColumnType.TEXT -> "TEXT"
    }

    final override fun dropColumns(
        table: String,
        vararg fields: String
    ) {
        for (field in fields) {
            database.execute("ALTER TABLE $table DROP COLUMN $field")
        }
    }

    override fun renameTable(from: String, to: String) {
        database.execute("ALTER TABLE $from RENAME TO $to")
    }

    final override fun dropTable(name: String) {
        database.execute("DROP TABLE $name")
    }

    final override fun createIndex(
        name: String,
        unique: Boolean,
        table: String,
        vararg fields: String
    ) {
        // An index needs at least one column; otherwise check throws IllegalStateException before
        // any SQL runs.
        check(fields.isNotEmpty())
        StringBuilder(if (unique) "CREATE UNIQUE INDEX $name" else "CREATE INDEX $name").run {
            append(" ON ").append(table).append(" (")
            for (field in fields) {
                append(field).append(",")
            }
            deleteCharAt(length - 1)
            append(")")
            database.execute(toString())
        }
    }

}
