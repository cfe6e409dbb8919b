/*
 * Defines typed preference reads: the read methods return null for a missing value, and the get
 * methods substitute the caller's default. Subclasses supply only the reads and putLong.
 */
package com.garvivel.database

abstract class Preferences {
	abstract fun readBoolean(key: String): Boolean?
	fun getBoolean(key: String, defaultValue: Boolean): Boolean = readBoolean(key) ?: defaultValue

	abstract fun readInt(key: String): Int?
	fun getInt(key: String, defaultValue: Int): Int = readInt(key) ?: defaultValue

	abstract fun readLong(key: String): Long?
	fun getLong(key: String, defaultValue: Long): Long = readLong(key) ?: defaultValue

	abstract fun readString(key: String): String?
	fun getString(key: String, defaultValue: String): String = readString(key) ?: defaultValue

	abstract fun putLong(key: String, value: Long);
}
