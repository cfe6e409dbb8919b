package com.garvivel.app.cache

import com.garvivel.app.profile.Branding
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.clock.Encodings
import com.garvivel.database.Database
import com.garvivel.database.DatabaseUtil
import com.garvivel.database2.DerbyDatabase
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.RequestConsumer
import com.garvivel.schedule.Clock
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.file.Path
import java.sql.SQLException

/**
 * Cache of the installed applications, kept in a database and synchronised with the server
 */
class InstalledAppsCache(path: Path?, private val clock: Clock, internal val edition: Branding) {
    //region constructor

    private val database: Database = Database(DerbyDatabase(path?.toFile(), "applist"))

    /**
     * Default constructor
     * @param path the location of the cache, may be null
     */
    init {
        //create or migrate the installed apps table
        try {
            DatabaseUtil.migrate(database, 1, InstalledAppsSchema())
        } catch (e: SQLException) {
            // A table that cannot be created fails the constructor, so no cache exists without its
            // table.
            throw IOException(e)
        }
    }
    //endregion

    /**
     * Load the application cache from the database
     */
    fun loadApps() {
        // Loading happens once. If the query fails, apps stays null, so registerApp keeps doing
        // nothing and a later call can retry.
        if (apps == null) try {
            val now = clock.now()
            val map = HashMap<String, AppEntry>()
            database.queryEach("installed_apps",
                    arrayOf("identifier", "name", "background", "status", "date"),
                    PackageRecordMapper(map))
            // The map is assigned only after every row is read, so a failed load leaves no partial
            // state.
            apps = map
            publishChanges(now)
        } catch (ex: SQLException) {
            ServiceLogger.log.error("application cache loading failed", ex)
        }
    }

    /**
     * Shutdown the database
     */
    fun closeDatabase() {
        try { database.close() } catch (e: IOException) {
            ServiceLogger.log.warn("database close error", e)
        }
    }

    /**
     * Get a resolved application name
     * @param appid the app to find
     * @return the resolved app name or null if unknown
     */
    fun getAppName(appid: String): String? = apps?.get(appid)?.name

    /**
     * Register an application with the database
     * Do nothing when the app is filtered out or already registered, a removed app is enabled again
     * Do nothing when the app id or the name is empty
     * @param appID the app to reg
     * @param name the name of the app
     */
    fun registerApp(appID: String, name: String?) {
        // This is ignored until loadApps has succeeded, because apps is still null before then.
        if (apps != null && appID.isNotEmpty() && !name.isNullOrEmpty() && !AppIdentifiers.isSupportedApp(appID)) try {
            addApp(appID, clock.now(), name!!, 0)
        } catch (e: SQLException) {
            ServiceLogger.log.error("application registration failed !", e)
        }
    }

    //region under lock
    //region internal state

    /**
     * Known applications by identifier, null until loaded
     */
    internal var apps: MutableMap<String, AppEntry>? = null

    //endregion

    private fun markRemoved(table: String, now: Long) {
        // Deletes the rows whose delete has been sent, meaning those marked Removed before the
        // sync cutoff.
        database.delete(table, "status = ? AND date < ?", arrayOf(SyncState.Removed.ordinal, now))
    }

    private fun updateStatus(identifier: String, status: SyncState, now: Long) {
        database.execute("UPDATE installed_apps SET status = ?, date = ? WHERE identifier = ?", arrayOf(status.ordinal, now, identifier))
    }

    @Synchronized
    @Throws(SQLException::class)
    internal fun addApp(appID: String, now: Long, name: String, background: Int): Boolean {
        assert(apps != null)
        // Apps allowed by PlatformService for this edition are never stored. The result is true
        // only when a new row is inserted.
        if (!PlatformService.instance.isAppAllowed(appID, edition)) {
            var added = false
            val entry = apps!![appID]
            // An existing entry keeps its stored name. A Removed entry is set back to OK rather
            // than New.
            if (entry != null) {//value already exists
                if (entry.status == SyncState.Removed) {//re-enable package
                    updateStatus(appID, SyncState.OK, now)
                    entry.update(SyncState.OK, now)
                }
            } else {//add new
                // status is stored as the SyncState ordinal.
                database.execute("INSERT INTO installed_apps (identifier, status, date, name, background) VALUES (? , ?, ?, ?, ?)",
                        arrayOf(appID, SyncState.New.ordinal, now, name, background))
                apps!![appID] = AppEntry(SyncState.New, now, name, background)
                added = true
            }
            return added
        }
        return false
    }

    @Synchronized
    @Throws(SQLException::class)
    internal fun removeApp(appID: String, now: Long): Boolean {
        var sync = false
        assert(apps != null)
        val value = apps!![appID]
        if (value != null) {
            // A New entry was never sent, so its row is dropped with no delete to sync. An OK
            // entry is marked Removed, so it is sent as a delete, and only that case returns true.
            if (value.status == SyncState.New) {//remove row
                database.delete("installed_apps", "identifier = ?", arrayOf(appID))
                apps!!.remove(appID)
            } else if (value.status == SyncState.OK) {//mark removed
                updateStatus(appID, SyncState.Removed, now)
                value.update(SyncState.Removed, now)
                sync = true
            }
        }
        return sync
    }

    /**
     * Prepare a synchronisation request
     * @return the prepared request to use or null if no updates are needed
     */
    fun createSyncRequest(authToken: String): RequestConsumer<Unit>? {
        val now = System.currentTimeMillis()
        val request = ApiRequest.createPut("device/applications")
        if (writeSyncBody(request, now)) {
            request.setHeader("X-Software-Token", authToken)
            //This is the first install if every app we know is new
            assert(apps != null)
            // This is only reached when at least one change was written, so an empty map never
            // sets is_first_install.
            apps!!.values.all { it.status == SyncState.New }.takeIf { it }?.let { request.addFormParam("is_first_install", "true") }
            // Cleanup uses the same now as the body, so changes made after the body was written
            // stay pending for the next sync.
            return RequestConsumer<Unit>(request) {
                //clean up the database once the request is done
                try {
                    markRemoved("installed_apps", now)
                    markRemoved("installed_apps", now)
                    resetStaleStatus(now)
                } catch (e: SQLException) {
                    ServiceLogger.log.error("Database post request cleanup failed", e)
                }
                reconcile(apps, now)
            }
        } else return null
    }

    /**
     * Write the pending changes as the body of the request
     * @param request the request to fill
     * @param now the current date, only changes older than it are written
     * @return true when the body holds at least one change
     */
    @Synchronized
    private fun writeSyncBody(request: ApiRequest, now: Long): Boolean {
        return apps?.let {
            val stream = ByteArrayOutputStream()
            val writer = JsonWriter(OutputStreamWriter(stream, Encodings.UTF_8))
            writer.beginArray()
            //Write actions to the output
            for ((key, value) in it.entries.asSequence().filter { it.value.status != SyncState.OK && it.value.date < now }) {
                // New entries are sent as update with their name, while deletes carry only the id.
                val action = if (value.status == SyncState.Removed) "delete" else "update"
                writer.beginObject()
                writer.name("action").value(action)
                writer.name("id").value(key)
                if (action != "delete")
                    writer.name("name").value(value.name)
                writer.endObject()
            }
            writer.endArray()
            writer.close()
            if (stream.size() > 0) {
                request.setBody(stream.toByteArray(), "application/json;charset=UTF-8")
                stream.size().toLong()
            } else 0L

        }.let { if (it == null) false else it > 2L }
    }

    /**
     * Publish a list of changes back to the installed apps service
     * @param now the current date to use
     */
    @Synchronized
    private fun publishChanges(now: Long) {
        // The flag is true only when at least one app is already known.
        PlatformService.instance.subscribeApps(PackageSyncAction(apps?.isNotEmpty() == true, this, now))
    }

    /**
     * Reconcile the state of the application list with the meta data in the map
     */
    @Synchronized
    private fun reconcile(m: MutableMap<String, AppEntry>?, now: Long) {
        m?.let {
            // This mirrors markRemoved and resetStaleStatus in memory. Synced deletes leave the
            // map, and other synced changes become OK with their date kept.
            m.entries.removeIf { it.value.date < now && it.value.status == SyncState.Removed }
            m.values.filter { it.date < now && it.status != SyncState.OK }.forEach { it.update(SyncState.OK, it.date) }
        }
    }

    //endregion

    @Throws(SQLException::class)
    private fun resetStaleStatus(now: Long) {
        // Only status changes here, and date is kept as it is.
        database.execute("UPDATE installed_apps SET status = ? WHERE status != ? AND date < ?",
                arrayOf(SyncState.OK.ordinal, SyncState.OK.ordinal, now))
    }
}
