/*
 * Keeps application runs in the report database and uploads them. The constructor migrates the
 * database, creating every SyncConfig table when the database is new. recordApplication prunes old
 * runs and inserts the new one. sendReports fixes the highest id, writes the rows up to it as JSON
 * and returns a request whose success handler deletes exactly those rows. Reads, inserts and
 * deletes hold the lock on db.
 */
package com.garvivel.data.sync

import com.garvivel.data.model.Settings
import com.garvivel.database.Database
import com.garvivel.database.DatabaseUtil
import com.garvivel.database.MigrationCallback
import com.garvivel.database.Schema
import com.garvivel.http.HttpUtils
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.RequestConsumer
import com.garvivel.http.request.RequestException
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The usage reports of one profile, kept in its report database until they are sent, and at most
 * [SyncConfig.getRetentionMillis] long.
 */
class ReportStorage(private val settings: Settings, private val db: Database) {

    init {
        DatabaseUtil.migrate(db, 1, object : MigrationCallback {
            override fun onCreate(db: Database, schema: Schema) {
                for (table in SyncConfig.getTables()) schema.createTable(table.name, *table.columns)
            }

            override fun onUpgrade(db: Database, schema: Schema, oldVersion: Int) {}
        })
    }

    private val applications = ApplicationEntry.table.name

    /** records that the application [uid] ran for [used] milliseconds from [start] */
    suspend fun recordApplication(uid: String, start: Long, used: Long) = withContext(Dispatchers.IO) {
        synchronized(db) {
            // Pruning runs on each insert and goes by start time: with a retention of 7 days, a
            // run started 8 days ago is deleted before the new row goes in.
            db.delete(applications, "start < ?", arrayOf(System.currentTimeMillis() - SyncConfig.getRetentionMillis()))
            db.insert(applications, db.newValues(3).apply {
                put("uid", uid)
                put("start", start)
                put("duration", used)
            })
        }
    }

    /**
     * The upload of the reports recorded so far (`POST reports`), which deletes them once the
     * web service took them; null when there is nothing to send.
     */
    fun sendReports(authToken: String): RequestConsumer<Unit>? {
        // max(id) is null on an empty table, so nothing is sent. Rows inserted after this read get
        // larger ids, so this upload neither sends nor deletes them.
        val last = synchronized(db) { db.querySingle(applications, arrayOf("max(id)")) { it.getNullableInt(0) } } ?: return null
        val entries = synchronized(db) {
            ArrayList<ApplicationEntry>().also { list ->
                db.queryEachGrouped(applications, arrayOf("uid", "start", "duration"), "id <= ?", arrayOf(last), orderBy = "id") {
                    list.add(ApplicationEntry(it.getString(0)!!, it.getLong(1), it.getLong(2)))
                    true
                }
            }
        }
        val out = ByteArrayOutputStream()
        // use closes the writer, which flushes it into out before toByteArray reads the bytes.
        JsonWriter(OutputStreamWriter(out, Charsets.UTF_8)).use { w ->
            w.beginObject().name("profile").value(settings.identifier).name("applications").beginArray()
            for (e in entries) {
                // Durations are cut to whole seconds: 90500 milliseconds go out as 90.
                w.beginObject().name("uid").value(e.uid).name("start").value(HttpUtils.formatDateTime(e.start))
                    .name("duration").value(TimeUnit.MILLISECONDS.toSeconds(e.duration)).endObject()
            }
            w.endArray().endObject()
        }
        val request = ApiRequest.createPost("reports")
        request.addHeader("X-Software-Token", authToken)
        request.setBody(out.toByteArray(), "application/json;charset=UTF-8")
        return RequestConsumer(request) { result ->
            if (!result.isSuccess) throw RequestException(result.error.toString())
            synchronized(db) { db.delete(applications, "id <= ?", arrayOf(last)) }
            Unit
        }
    }

    /** releases the report database; the reports not sent yet stay for the next upload */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        db.close()
    }
}
