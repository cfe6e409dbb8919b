/*
 * Holds one column's name, type, length, constraint and default, which are read when a table is
 * created.
 */
package com.garvivel.database

class ColumnDefinition @JvmOverloads constructor(
        val name: String,
        val type: ColumnType,
        val length: Int = 0,
        constraint: ColumnConstraint? = null,
        val defaultValue: String? = null
) {
    /**
     * IDENTITY always yields PRIMARY_KEY; any other passed constraint is overridden, and it fails
     * only when JVM assertions are enabled.
     */
    val constraint = if (type == ColumnType.IDENTITY) {
        assert(constraint == null || constraint == ColumnConstraint.PRIMARY_KEY)
        ColumnConstraint.PRIMARY_KEY
    } else {
        constraint
    }

    constructor(name: String, type: ColumnType, constraint: ColumnConstraint?)
            : this(name, type, 0, constraint)
}
