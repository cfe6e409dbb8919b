/*
 * Sits below Database: it makes Schema and ColumnValues objects, runs raw SQL, inserts, updates
 * and deletes, and queries by handing rows through a Cursor to a handler; transactions are begun,
 * marked successful and ended, in that order.
 */
package com.garvivel.database

import java.io.Closeable

/**
 * A database engine behind [Database]: SQL statements, rows and transactions on one connection.
 */
interface DatabaseDriver : Closeable {
	fun createSchema(): Schema
	fun createValues(capacity: Int): ColumnValues
	fun execute(cmd: String, args: Array<Any?>? = null)
	fun insert(table: String, values: ColumnValues): Long
	fun update(table: String, values: ColumnValues, where: String?, args: Array<Any?>?): Long
	fun delete(table: String, where: String?, args: Array<Any?>?): Int
	fun query(table: String, columns: Array<String>, where: String?, args: Array<Any?>?,
			  groupBy: String?, orderBy: String?, limit: Int, handler: (Cursor) -> Boolean): Int
	fun beginTransaction()
	fun setTransactionSuccessful()
	fun endTransaction()
}
