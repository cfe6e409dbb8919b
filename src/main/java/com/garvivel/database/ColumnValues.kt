/*
 * Collects typed values by column name for one row; every overload accepts null, and
 * DatabaseDriver.createValues makes instances.
 */
package com.garvivel.database

/**
 * Column values of a row to insert or update.
 */
interface ColumnValues {
	fun put(key: String, value: String?)
	fun put(key: String, value: Int?)
	fun put(key: String, value: Long?)
	fun put(key: String, value: Boolean?)
	fun put(key: String, value: ByteArray?)
}
