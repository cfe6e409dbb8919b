/*
 * Collects database-layer helpers: transactional schema migration, null and type checks, License
 * serialization, a per-instance string intern cache, and JSON readers for language dictionaries
 * and string maps. The top-level functions hold the logic, and the companion re-exposes them as
 * static methods for Java callers. The JSON readers expect the caller to have already entered the
 * enclosing object.
 */
package com.garvivel.database

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.garvivel.analyzer.dictionary.DictionaryEntry
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.clock.Encodings
import com.garvivel.core.api.Writer2
import com.garvivel.admin.sync.model.License
import com.garvivel.app.restriction.RequestFilterHandler
import com.garvivel.server.http.HttpPipelineHandler
import io.netty.channel.ChannelHandlerContext
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.sql.SQLException
import kotlin.reflect.KClass

/**
 * Creates or upgrades the database schema to the given version
 * @param version target version
 * @param callback user defined callback
 * @throws SQLException on database error
 */
fun Database.migrate(version: Int, callback: MigrationCallback) {
	require(version > 0) { "version must be a positive integer" }

	val schema = openSchema()
	val currentVersion = schema.version

	// Version 0 marks a schema that was never migrated; when the stored and requested versions are
	// equal, no branch runs and nothing changes.
	if (currentVersion == 0) {
		// fresh database
		beginTransaction()
		try {
			// The callback and the version update share one transaction. If onCreate throws,
			// setTransactionSuccessful is skipped and the transaction ends without being marked
			// successful.
			callback.onCreate(this, schema)
			schema.version = version
			setTransactionSuccessful()
		} finally {
			endTransaction()
		}
	} else if (currentVersion < version) {
		// database upgrade required
		beginTransaction()
		try {
			// onUpgrade gets the old version, so a stored 1 with a requested 3 passes oldVersion
			// 1. The version is then set straight to 3, so the callback must cover every step in
			// between.
			callback.onUpgrade(this, schema, currentVersion)
			schema.version = version
			setTransactionSuccessful()
		} finally {
			endTransaction()
		}
	} else if (currentVersion > version) {
		// downgrade is not allowed
		throw SQLException("Downgrading a database is not supported")
	}
}

fun <T : Any> KClass<T>.safeCast(obj: Any?): T? {
	val type = this.java
	return if (type.isInstance(obj)) type.cast(obj) else null
}

fun fail(msg: String): Nothing = throw AssertionError(msg)

fun <K, V> Map<K, V>?.isMapEmpty(): Boolean = this == null || this.isEmpty()
fun CharSequence?.isNotEmpty(): Boolean = this != null && this.length > 0

fun Writer2.applyItem(item: License): Writer2 {
	// Fields are written in a fixed order: type, email, expired flag, expiration, regulatory flag;
	// a reader must consume them in that same order.
	writeEnum(item.type)
			.writeString(item.email)
			.writeBoolean(item.isExpired)
			.writeLong(item.expiration)
			.writeBoolean(item.isRegulatory)
	return this
}
fun ChannelHandlerContext.multiplexerOf(): RequestFilterHandler = HttpPipelineHandler.get(this) as RequestFilterHandler

open class DatabaseUtil {
	private val stringCache = Array<String?>(512) { null }

	/**
	 * Returns a cached string equal to the given characters, replacing the cache slot on a miss
	 */
	fun CharArray.intern(start: Int, length: Int): String {
		var hash = 0
		for (i in start until start + length) {
			hash = 31 * hash + this[i].toInt()
		}
		// mix the high bits into the low bits used for the index
		hash = hash xor hash.ushr(20) xor hash.ushr(12)
		hash = hash xor hash.ushr(7) xor hash.ushr(4)
		// For the characters "ab", the loop gives 31*97+98 = 3105. The shifts by 20 and 12 are 0,
		// and the shifts by 7 and 4 give 24 and 194. Then 3105 xor 24 xor 194 = 3323, and 3323 and
		// 511 picks slot 251.
		val index = hash and (stringCache.size - 1)
		val  c = stringCache[index]
		// A hit needs the same length and the same characters; otherwise the new string replaces
		// the slot, so strings that collide keep evicting each other.
		if (c != null) {
			var iseq = c.length == length
			if (iseq) {
				for (i in 0 until length) {
					if (this[start + i] != c[i]) {
						iseq = false
						break
					}
				}
			}
			if (iseq) return c
		}
		return String(this, start, length).also {
			stringCache[index] = it
		}
	}

	companion object {
		// the top-level helpers of this file, as their callers name them
		@JvmStatic fun migrate(db: Database, version: Int, callback: MigrationCallback) = db.migrate(version, callback)
		@JvmStatic fun isNotEmpty(s: CharSequence?): Boolean = s.isNotEmpty()
		@JvmStatic fun <K, V> isMapEmpty(map: Map<K, V>?): Boolean = map.isMapEmpty()
		@JvmStatic fun <T> fail(msg: String): T = com.garvivel.database.fail(msg)
		@JvmStatic fun applyItem(writer: Writer2, item: License): Writer2 = writer.applyItem(item)
		@JvmStatic fun multiplexerOf(ctx: ChannelHandlerContext): RequestFilterHandler = ctx.multiplexerOf()

		private fun tryMove(source: Path, target: Path): Boolean {
			return try {
				// Files.move without options fails if the target exists; that failure and any
				// other IOException become false, while unchecked exceptions still propagate.
				Files.move(source, target)
				true
			} catch (ignored: IOException) {
				false
			}
		}

		/**
		 * Attempts to move a file from 'source' to 'target'
		 * Returns true on success, or false if an error occurs
		 */
		fun move(source: Path, target: Path): Boolean{
			return tryMove(source, target)
		}

		private fun readLanguage(reader: JsonReader, code: String): DictionaryEntry {
			var index = -1
			var name: String = code
			var filename: String? = null

			while(reader.hasNext()) {
				val property = reader.nextName()
				when(property) {
					"index" -> index = reader.nextInt()
					"name" -> name = reader.nextString()
					"file" -> filename = reader.nextString()
					else -> {
						DictionaryLibrary.logger.warn("unsupported language property: {}", property)
						reader.skipValue()
					}
				}
			}

			if (index < 0)
				throw IOException("language index must be greater than 0")
			if (Encodings.isNullOrEmpty(filename))
				throw IOException("language filename required")

			return DictionaryEntry(code, name, filename!!).apply {
				this.index = index
			}
		}

		/**
		 * Reads the members of an already-entered object, each a language code mapped to an
		 * object. For example, "en": {"index": 0, "file": "en.dic"} yields code en, name en, file
		 * en.dic and index 0.
		 */
		fun readLanguages(reader: JsonReader): List<DictionaryEntry>{
			val entries = ArrayList<DictionaryEntry>()
			while(reader.hasNext()) {
				val code = reader.nextName()
				reader.beginObject()
				val entry = readLanguage(reader, code)
				reader.endObject()
				entries.add(entry)
			}
			return entries
		}

		fun readStringMap(reader: JsonReader): Map<String, String> {
			val entries = HashMap<String, String>()
			while(reader.hasNext()) {
				val key = reader.nextName()
				entries[key] = reader.nextString()
			}
			return entries
		}

		fun JsonReader.readNullableString(): String? {
			if (peek() == JsonToken.NULL) {
				nextNull()
				return null
			}
			return nextString()
		}
	}
}
