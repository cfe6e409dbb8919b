/*
 * Exercises the Derby-backed Database in a temporary directory. The tests cover schema creation
 * and versioned migration, typed key-value tables that share one file, nested transactions, errors
 * for constraint violations and missing tables, the request store's count of new rows, and
 * shutdown once the last handle closes. Most tests open their handles on the same test.db path.
 * Callback creates the items table on creation and the "more" table on upgrade, recording the
 * version it upgraded from.
 */
package com.garvivel.database2

import com.garvivel.data.model.Settings
import com.garvivel.database.ColumnConstraint
import com.garvivel.database.ColumnDefinition
import com.garvivel.database.ColumnType
import com.garvivel.database.Database
import com.garvivel.database.DatabaseUtil
import com.garvivel.database.ManagedKeyValueTable
import com.garvivel.database.MigrationCallback
import com.garvivel.database.Schema
import com.garvivel.model.requestdb.RequestStore
import java.io.File
import java.nio.file.Path
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DerbyDatabaseTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Derby keeps the database as a directory at this path, which is why the lock file is looked
     * for inside it.
     */
    private val file get() = File(dir.toFile(), "test.db")

    private class Callback : MigrationCallback {
        // Stays at -1 unless onUpgrade has run.
        var upgradedFrom = -1

        override fun onCreate(db: Database, schema: Schema) {
            schema.createTable("items",
                ColumnDefinition("id", ColumnType.IDENTITY),
                ColumnDefinition("name", ColumnType.CHAR, 32, ColumnConstraint.UNIQUE),
                ColumnDefinition("size", ColumnType.LONG),
                ColumnDefinition("flag", ColumnType.BOOL),
                ColumnDefinition("data", ColumnType.BINARY, 4),
                ColumnDefinition("note", ColumnType.TEXT))
        }

        override fun onUpgrade(db: Database, schema: Schema, oldVersion: Int) {
            upgradedFrom = oldVersion
            schema.createTable("more", ColumnDefinition("x", ColumnType.INT))
        }
    }

    private fun open() = Database(DerbyDatabase(file, "test"))

    private fun Database.addItem(name: String) = insert("items", newValues(5).apply {
        put("name", name)
        // Five billion is beyond the Int range, so reading it back checks that a LONG column keeps
        // all 64 bits.
        put("size", 5_000_000_000L)
        put("flag", true)
        put("data", byteArrayOf(1, 2, 3))
        put("note", "text")
    })

    private fun Database.count(table: String = "items") =
        querySingle(table, arrayOf("count(*)")) { it.getInt(0) }

    @Test
    fun aDatabaseIsCreatedAtItsVersionKeepsItsRowsAndIsMigrated() {
        open().use { db ->
            DatabaseUtil.migrate(db, 1, Callback())
            assertEquals(1, db.openSchema().version)
            db.addItem("a")
        }
        open().use { db ->
            val callback = Callback()
            DatabaseUtil.migrate(db, 1, callback)
            // Migrating again to the version already stored must not call onUpgrade.
            assertEquals(-1, callback.upgradedFrom)
            db.querySingle("items", arrayOf("name", "size", "flag", "data", "note")) {
                assertEquals("a", it.getString(0))
                assertEquals(5_000_000_000L, it.getLong(1))
                assertTrue(it.getBoolean(2))
                assertContentEquals(byteArrayOf(1, 2, 3), it.getBytes(3))
                assertEquals("text", it.getString(4))
            }

            DatabaseUtil.migrate(db, 2, callback)
            assertEquals(1, callback.upgradedFrom)
            assertEquals(2, db.openSchema().version)
            assertEquals(0, db.count("more"))
            // Asking for a lower version than the stored 2 throws SQLException.
            assertFailsWith<SQLException> { DatabaseUtil.migrate(db, 1, callback) }
        }
    }

    @Test
    fun keyValueTablesStoreReplaceAndDeleteValuesOfEachType() {
        // Two tables in one database file; clearing one below must leave the other's values
        // untouched.
        val prefs = ManagedKeyValueTable(DerbyDatabase(file, "srv_ServerPreferences"), "srv_ServerPreferences")
        val users = ManagedKeyValueTable(DerbyDatabase(file, "srv_SystemUsers"), "srv_SystemUsers")
        prefs.use {
            users.use {
                prefs.putString("token", "abc")
                prefs.putLong("expiration", 1234567890123L)
                prefs.putBoolean("expired", true)
                prefs.putString("port", "4040")
                users.putString("alice", "profile-1")

                assertEquals("abc", prefs.readString("token"))
                assertEquals(1234567890123L, prefs.readLong("expiration"))
                assertEquals(true, prefs.readBoolean("expired"))
                // A value stored as the string "4040" reads back through getInt as 4040.
                assertEquals(4040, prefs.getInt("port", 0))
                assertEquals("profile-1", users.getString("alice", ""))
                assertNull(users.readString("token"))

                prefs.putString("token", "def")
                prefs.putBoolean("expired", false)
                assertEquals("def", prefs.readString("token"))
                assertEquals(false, prefs.readBoolean("expired"))

                // Storing null removes the key, so readString gives null and getString falls back
                // to its default.
                prefs.putString("token", null)
                assertNull(prefs.readString("token"))
                assertEquals("none", prefs.getString("token", "none"))

                users.clear()
                assertNull(users.readString("alice"))
                assertEquals(1234567890123L, prefs.getLong("expiration", 0))
            }
        }
    }

    @Test
    fun anInnerFailureRollsBackTheOuterTransactionAndAnInnerSuccessDoesNotCommitIt() {
        open().use { db ->
            DatabaseUtil.migrate(db, 1, Callback())

            db.beginTransaction()
            db.addItem("outer")
            db.beginTransaction()
            db.addItem("inner")
            db.endTransaction()
            db.setTransactionSuccessful()
            db.endTransaction()
            // The inner level ended without success, so the whole transaction rolls back even
            // though the outer level was marked successful.
            assertEquals(0, db.count())

            db.beginTransaction()
            db.beginTransaction()
            db.addItem("inner")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.endTransaction()
            // The inner level's success alone commits nothing, because the outer level ended
            // unmarked.
            assertEquals(0, db.count())

            db.beginTransaction()
            db.addItem("outer")
            db.beginTransaction()
            db.addItem("inner")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.setTransactionSuccessful()
            db.endTransaction()
            // Both levels were marked successful, so both rows are kept.
            assertEquals(2, db.count())
        }
    }

    @Test
    fun constraintViolationsAndMissingTablesAreErrors() {
        open().use { db ->
            DatabaseUtil.migrate(db, 1, Callback())
            db.addItem("a")
            // Inserting the same name again breaks the UNIQUE constraint, and the first row is
            // kept.
            assertFailsWith<SQLException> { db.addItem("a") }
            assertEquals(1, db.count())
            assertFailsWith<SQLException> { db.count("missing") }
        }
        // the key-value table reads a missing table as no value
        Database(DerbyDatabase(file, "other")).use { db ->
            val table = object : com.garvivel.database.KeyValueTable(db, "never_created") {}
            // Reading from a table that was never created gives null instead of throwing.
            assertNull(table.readString("key"))
        }
    }

    @Test
    fun theRequestStoreCountsItsNewRequests() {
        val db = Database(DerbyDatabase(file, "requests"))
        RequestStore(Settings("p1") {}, db).use { store ->
            for ((date, new) in listOf(100L to true, 200L to true, 300L to false)) {
                // Rows are inserted straight into the store's table: two new rows dated 100 and
                // 200 and one old row dated 300.
                db.insert("model_request_extratime", db.newValues(4).apply {
                    put("id", date.toInt())
                    put("date", date)
                    put("isNew", new)
                })
            }
            assertEquals(2, store.countNew())
            // With 150 as the argument, only the new row dated 200 is counted.
            assertEquals(1, store.countNew(150L))
        }
    }

    @Test
    fun closingTheLastHandleShutsTheDatabaseDown() {
        // While any handle is open, Derby keeps a db.lck file inside the database directory.
        val lock = File(file, "db.lck")
        val first = open()
        val second = open()
        assertTrue(lock.exists())
        first.close()
        assertTrue(lock.exists())
        // The schema is created before the last handle closes, so the reopen below finds version
        // 1.
        DatabaseUtil.migrate(second, 1, Callback())
        second.close()
        // The lock file disappears only once the second and last handle is closed.
        assertFalse(lock.exists())
        // it opens again after the shutdown
        open().use { assertEquals(1, it.openSchema().version) }
    }
}
