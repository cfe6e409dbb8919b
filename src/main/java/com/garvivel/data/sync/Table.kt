package com.garvivel.data.sync

import com.garvivel.database.ColumnDefinition

/**
 * A table of the usage reports of a profile, whose rows are entries of type T.
 */
class Table<T>(val name: String, vararg val columns: ColumnDefinition)
