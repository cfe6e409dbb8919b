/*
 * Wraps a DatabaseDriver and forwards every call to it, adding default arguments and convenience
 * forms. All query helpers go through queryEachInternal with a limit of 0. Transactions are used
 * in this order: beginTransaction, then setTransactionSuccessful, then endTransaction in a finally
 * block, as migrate and KeyValueTable.runAtomically do. Closing the Database closes its driver.
 */
package com.garvivel.database

import java.io.Closeable

/**
 * Minimal database wrapper delegating all operations to a driver
 */
class Database(private val driver: DatabaseDriver): Closeable {
	fun openSchema(): Schema = driver.createSchema()
	fun newValues(capacity: Int): ColumnValues = driver.createValues(capacity)
	fun execute(cmd: String, args: Array<Any?>? = null): Unit = driver.execute(cmd, args)
	fun insert(table: String, values: ColumnValues): Long = driver.insert(table, values)
	/**
	 * Forwards to driver.update and does not insert; KeyValueTable.putString inserts the row
	 * itself when this returns 0.
	 */
	fun upsert(table: String, values: ColumnValues, where: String? = null, args: Array<Any?>? = null): Long = driver.update(table, values, where, args)
	fun deleteAll(table: String): Int = delete(table, null, null)
	fun delete(table: String, where: String? = null, args: Array<Any?>? = null): Int = driver.delete(table, where, args)
	fun queryEach(table: String, columns: Array<String>, handler: (cursor: Cursor) -> Boolean): Int = queryEachInternal(table, columns, null, null, null, null, 0, handler)
	fun queryEachGrouped(table: String, columns: Array<String>, where: String? = null, args: Array<Any?>? = null, groupBy: String? = null, orderBy: String? = null, handler: (cursor: Cursor) -> Boolean): Int = queryEachInternal(table, columns, where, args, groupBy, orderBy, 0, handler)

	@Suppress("UNCHECKED_CAST")
	fun <Ty> querySingle(table: String, columns: Array<String>, where: String? = null, args: Array<Any?>? = null, converter: (cursor: Cursor) -> Ty): Ty {
		// If the handler is never called, result stays null and that null is returned through the
		// unchecked cast, so callers should treat Ty as nullable.
		var result: Ty? = null
		queryEachInternal(table, columns, where, args, null, null, 0, handler = {
			result = converter(it)
			false
		})
		return result as Ty
	}

	private fun queryEachInternal(table: String, columns: Array<String>, where: String?, args: Array<Any?>?, groupBy: String?, orderBy: String?, limit: Int, handler: (cursor: Cursor) -> Boolean): Int = driver.query(table, columns, where, args, groupBy, orderBy, limit, handler)
	fun beginTransaction(): Unit = driver.beginTransaction()
	fun setTransactionSuccessful(): Unit = driver.setTransactionSuccessful()
	fun endTransaction(): Unit = driver.endTransaction()
	override fun close(): Unit = driver.close()
}
