/*
 * Reads the current row's columns by type; getNullableInt tells NULL from 0, which getInt's
 * non-null Int cannot.
 */
package com.garvivel.database

import java.io.Closeable

/**
 * The current row of a query; column indexes are 0-based.
 */
interface Cursor : Closeable {
	fun getInt(i: Int): Int
	fun getNullableInt(i: Int): Int?
	fun getLong(i: Int): Long
	fun getBoolean(i: Int): Boolean
	fun getString(i: Int): String?
	fun getBytes(i: Int): ByteArray?
}
