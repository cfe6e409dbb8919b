/*
 * Adapts a JDBC ResultSet to the Cursor interface. Callers advance rows with next() and read
 * columns by zero-based index, which each getter shifts to JDBC's one-based numbering, so index 0
 * reads column 1.
 */
package com.garvivel.database2

import com.garvivel.database.Cursor
import com.garvivel.database.DatabaseLog
import java.sql.ResultSet
import java.sql.SQLException

class SqlCursor(private val resultSet: ResultSet) : Cursor {
	
	override fun close() {
		try {
			// Under JDBC, closing the owning statement also closes this result set; a failure is
			// only logged, so close does not throw SQLException.
			resultSet.statement?.close()
		} catch (e: SQLException) {
			DatabaseLog.logger.warn("error while closing SQL statement", e)
		}
	}
	
	@Throws(SQLException::class)
	fun next(): Boolean {
		return resultSet.next()
	}
	
	@Throws(SQLException::class)
	override fun getInt(i: Int): Int {
		return resultSet.getInt(i + 1)
	}
	
	override fun getNullableInt(i: Int): Int? {
		val value = getInt(i)
		// wasNull reports on the last column read, so it must directly follow getInt; otherwise a
		// SQL NULL would read as 0.
		return if (resultSet.wasNull()) null else value
	}
	
	@Throws(SQLException::class)
	override fun getLong(i: Int): Long {
		return resultSet.getLong(i + 1)
	}
	
	@Throws(SQLException::class)
	override fun getBoolean(i: Int): Boolean {
		return resultSet.getBoolean(i + 1)
	}
	
	@Throws(SQLException::class)
	override fun getString(i: Int): String? {
		return resultSet.getString(i + 1)
	}
	
	@Throws(SQLException::class)
	override fun getBytes(i: Int): ByteArray? {
		return resultSet.getBytes(i + 1)
	}
}
