/*
 * Implements the DatabaseDriver operations over one JDBC Connection by building INSERT, UPDATE,
 * DELETE and SELECT text from table and column names, while prepare binds every value as a
 * positional parameter. Query rows reach a caller-supplied handler through a SqlCursor, which is
 * closed together with its statement before the row count returns. Nested transactions share the
 * connection: a depth counter, the current success flag and a stack of the enclosing levels' flags
 * decide whether the outermost endTransaction commits or rolls back. insert and update accept only
 * the Payload objects that createValues returns.
 */
package com.garvivel.database2

import com.garvivel.clock.Payload
import com.garvivel.database.ColumnValues
import com.garvivel.database.Cursor
import com.garvivel.database.DatabaseDriver
import com.garvivel.database.DatabaseLog
import com.garvivel.database.DatabaseUtil
import java.io.Closeable
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Statement
import java.util.Stack

abstract class SqlDatabase(val connection: Connection) : DatabaseDriver, Closeable {
	/**
	 * Counts beginTransaction calls not yet matched by endTransaction; it is 0 outside any
	 * transaction.
	 */
	private var transactionDepth = 0
	/**
	 * null outside a transaction, or once an inner level ended without success; after that
	 * setTransactionSuccessful cannot set it true.
	 */
	private var transactionSuccessful: Boolean? = null
	/**
	 * Holds each enclosing level's flag while a nested level is open, so its size is
	 * transactionDepth minus 1.
	 */
	private val savepoints = Stack<Boolean?>()
	
	
	@Throws(SQLException::class) private fun prepare(sql: String, returnKeys: Boolean, args: Array<*>?): PreparedStatement {
		// Generated keys are requested only by insert, which reads back the new row id.
		val statement = connection.prepareStatement(sql, if (returnKeys) Statement.RETURN_GENERATED_KEYS else Statement.NO_GENERATED_KEYS)
		if (args != null && args.isNotEmpty()) {
			try {
				// Arguments bind in array order to the one-based ? placeholders; if a bind fails,
				// the statement is closed before rethrowing.
				args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
			} catch (e: Exception) {
				statement.close()
				throw e
			}
		}
		return statement
	}
	
	
	
	
	
	/**
	 * .let {} discards the update count, so execute returns Unit.
	 */
	@Throws(SQLException::class) override fun execute(cmd: String, args: Array<Any?>?) = executeUpdate(cmd, args).let {}
	
	@Throws(SQLException::class)
	private fun executeUpdate(sql: String, args: Array<Any?>?): Int {
		// execute returns true when the statement yields a result set, and 0 is then reported
		// instead of an update count.
		return prepare(sql, false, args).use { statement ->
			if (!statement.execute()) statement.updateCount else 0
		}
	}
	
	override fun createValues(capacity: Int): ColumnValues {
		return Payload(capacity)
	}
	
	
	
	
	@Throws(SQLException::class)
	override fun insert(table: String, values: ColumnValues): Long {
		val sql = StringBuilder("INSERT INTO ").append(table).append(" (")
		var s = ""
		// Throws ClassCastException for any ColumnValues that is not a Payload.
		values as Payload
		val list = ArrayList<Any?>(values.size())
		// Column names are appended as text and values become ? parameters in the same order; for
		// example, a=1,b=2 gives INSERT INTO t (a,b) VALUES (?,?).
		for ((key, value) in values.attributes) {
			sql.append(s).append(key)
			list.add(value)
			s = ","
		}
		sql.append(") VALUES (")
		s = ""
		for (i in list.indices) {
			sql.append(s).append("?")
			s = ","
		}
		sql.append(")")
		return prepare(sql.toString(), true, list.toTypedArray()).use { statement ->
			val row = statement.executeUpdate()
			if (row == 0) throw SQLException("insert failed, no rows affected.")
			// A driver that returns no key result set yields id 0, while an empty key result set
			// counts as a failed insert.
			statement.generatedKeys?.use { generatedKeys ->
				if (!generatedKeys.next()) throw SQLException("insert failed, no ID obtained.")
				generatedKeys.getLong(1)
			} ?: 0L
		}
	}
	
	@Throws(SQLException::class)
	override fun update(table: String, values: ColumnValues, where: String?, args: Array<Any?>?): Long {
		val sql = StringBuilder("UPDATE ").append(table).append(" SET ")
		var separator = ""
		values as Payload
		val list = ArrayList<Any?>(values.size())
		for ((key, value) in values.attributes) {
			sql.append(separator).append(key).append(" = ?")
			list.add(value)
			separator = ","
		}
		// WHERE arguments follow the SET values, matching the placeholder order; args are ignored
		// when where is null or empty.
		if (where != null && DatabaseUtil.isNotEmpty(where)) {
			sql.append(" WHERE ").append(where)
			if (args != null && args.isNotEmpty()) {
				list.addAll(args)
			}
		}
		return prepare(sql.toString(), false, list.toTypedArray()).use { statement -> statement.executeUpdate().toLong() }
		
	}
	
	@Throws(SQLException::class)
	override fun delete(table: String, where: String?, args: Array<Any?>?): Int {
		val sql = StringBuilder("DELETE FROM ").append(table)
		// With no where clause, every row of the table is deleted.
		if (!where.isNullOrEmpty()) sql.append(" WHERE ").append(where)
		return executeUpdate(sql.toString(), args)
	}
	
	
	
	@Throws(SQLException::class) override fun query(
		table: String,
		columns: Array<String>, where: String?, args: Array<Any?>?,
		groupBy: String?, orderBy: String?, limit: Int,
		handler: (Cursor) -> Boolean
	) : Int {
		return queryRows(table, columns, where, args, groupBy, orderBy, limit, handler)
	}
	@Throws(SQLException::class) private fun queryRows(
		table: String, columns: Array<String>,
		where: String?, args: Array<Any?>?,
		groupBy: String?, orderBy: String?,
		limit: Int, handler: (Cursor) -> Boolean
	): Int {
		val sql = StringBuilder("SELECT ")
		var s: String? = ""
		for (value in columns) {
			sql.append(s).append(value)
			s = ","
		}
		sql.append(" FROM ").append(table)
		if (!where.isNullOrEmpty()) sql.append(" WHERE ").append(where)
		if (!groupBy.isNullOrEmpty()) sql.append(" GROUP BY ").append(groupBy)
		if (!orderBy.isNullOrEmpty()) sql.append(" ORDER BY ").append(orderBy)
		return prepare(sql.toString(), false, args).use { statement ->
			if (limit > 0) statement.maxRows = limit
			var count = 0
			SqlCursor(statement.executeQuery()).use {
				// the handler returns false to stop reading further rows
				while (it.next()) {
					// The count includes the row on which the handler stops, so stopping on the
					// first of five rows returns 1.
					count++
					if (!handler(it)) break
				}
			}
			count
		}
	}
	
	
	
	@Throws(SQLException::class)
	override fun beginTransaction() {
		connection.autoCommit = false
		if (transactionDepth > 0) {
			// Saves the enclosing level's flag so that an inner success can restore it.
			savepoints.push(transactionSuccessful)
		}
		transactionSuccessful = false
		transactionDepth++
	}
	
	
	override fun setTransactionSuccessful() {
		// With no transaction open, or after an inner failure, the null flag stays null, so the
		// outermost end rolls back.
		if (transactionSuccessful != null) transactionSuccessful = true
	}
	
	// only the outermost transaction commits or rolls back the connection, and only it leaves the
	// transaction mode, since turning auto-commit back on commits what is pending
	override fun endTransaction() {
		try {
			if (transactionDepth == 1) {
				transactionDepth = 0
				if (transactionSuccessful == true) {
					connection.commit()
				} else {
					connection.rollback()
				}
			} else {
				--transactionDepth
				if (transactionSuccessful == true) {
					// Restores the outer level's own flag, so the outer level must still call
					// setTransactionSuccessful itself.
					transactionSuccessful = savepoints.pop()
				} else {
					// null carries the failure up to the outermost level; the popped outer flag is
					// discarded.
					transactionSuccessful = null
					savepoints.pop()
				}
			}
		} finally {
			// This runs even when commit or rollback throws, so the connection always returns to
			// auto-commit once the outermost level ends.
			if (transactionDepth == 0) connection.autoCommit = true
		}
	}
	
	
	
	
	
	override fun close() {
		try {
			connection.close()
		} catch (e: SQLException) {
			DatabaseLog.logger.warn("error while closing SQL Database", e)
		}
	}
	
}
