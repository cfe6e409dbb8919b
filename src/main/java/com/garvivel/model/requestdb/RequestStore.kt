/*
 * Keeps extra-time requests in a database and counts those flagged new. Construction migrates the
 * database to schema version 1 through RequestDbCallback and turns an SQL failure into an
 * IOException. countNew queries under a lock on the database object, and close releases the
 * database, only logging a failed close.
 */
package com.garvivel.model.requestdb

import com.garvivel.database.Database
import com.garvivel.database.DatabaseUtil
import com.garvivel.data.model.Settings
import com.garvivel.model.ModelLogger.log
import java.io.Closeable
import java.io.IOException
import java.sql.SQLException

/**
 * Manages the storage of extra-time requests
 */
class RequestStore @Throws(IOException::class) constructor(settings: Settings, private val db: Database) :
    Closeable {
    @JvmOverloads
    fun countNew(since: Long? = null): Int {
        return try {
            val where: String
            val args: Array<Any?>?
            if (since != null) {
                where = "isNew AND date >= ?"
                // With since = 1000, a new row dated 999 is skipped and one dated 1000 is counted.
                args = arrayOf(since)
            } else {
                where = "isNew"
                args = null
            }
            // Locking on the database object serialises count queries from threads that share it.
            synchronized(db) {
                db.querySingle(
                    "model_request_extratime",
                    arrayOf("count(*)"),
                    where,
                    args,
                    CountRowMapper
                ) ?: 0
            }
        } catch (e: SQLException) {
            // An SQL error yields 0, just as an empty result does.
            log.warn("get count(*) error", e)
            0
        }
    }


    override fun close() {
        try {
            db.close()
        } catch (e: IOException) {
            log.warn("database close error", e)
        }
    }


    init {
        try {
            DatabaseUtil.migrate(db, 1, RequestDbCallback())
        } catch (e: SQLException) {
            throw IOException("Sync database setup failed", e)
        }
    }
}
