/*
 * Reads the first column of a row as an Int, such as a count(*) result.
 */
package com.garvivel.model.requestdb

import com.garvivel.database.Cursor

internal object CountRowMapper : (Cursor) -> Int {
    override fun invoke(cursor: Cursor) = cursor.getInt(0)
}
