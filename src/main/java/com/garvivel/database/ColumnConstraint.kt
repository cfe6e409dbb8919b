/*
 * Lists the constraints a column definition may carry, such as the primary key.
 */
package com.garvivel.database

enum class ColumnConstraint {
	PRIMARY_KEY,
	UNIQUE,
	NOT_NULL
}
