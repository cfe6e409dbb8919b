package com.garvivel.d.sync

import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.RequestConsumer
import com.garvivel.http.request.RequestException
import com.garvivel.http.HttpUtils
import com.garvivel.model.ModelLogger
import com.garvivel.data.model.Settings
import com.garvivel.data.model.TimedEntity
import java.io.IOException
import java.sql.SQLException

/**
 * Synchronizes a profile with the server: fetches the changes made on the server since the
 * last sync and applies them locally.
 */
class SyncClient(_settings: Settings, _onSyncDone: (List<TimedEntity>) -> Unit) {

    private val settings: Settings = _settings
    private val onSyncDone: (List<TimedEntity>) -> Unit = _onSyncDone

    /**
     * True selects the client key, false the server key.
     */
    private fun syncDateKey(clientOrServer: Boolean): String = if (clientOrServer) CLIENT_KEY else SERVER_KEY

    /**
     * Returns null when the cache read throws SQLException, so callers fall back to a full sync.
     */
    private fun readLastSyncDate(clientOrServer: Boolean): Long? {
        try {
            return settings.cache.readLong(syncDateKey(clientOrServer))
        } catch (e: SQLException) {
            ModelLogger.log.warn("failed to read last sync date. Will perform a full sync")
        }
        return null
    }

    /**
     * Failures are only logged, so a completed sync is never reported as failed.
     */
    private fun saveLastSyncDate(value: Long, clientOrServer: Boolean) {
        try {
            settings.cache.putLong(syncDateKey(clientOrServer), value)
        } catch (e: SQLException) {
            ModelLogger.log.warn("Sync Date property save failed. Next sync may produce inconsistencies", e)
        }
    }

    /**
     * Stores the same time under both the client and the server key.
     */
    fun saveSyncDates(time: Long) {
        saveLastSyncDate(time, true)
        saveLastSyncDate(time, false)
    }

    /**
     * Builds a PUT that sends no local changes and asks for server changes since the stored server
     * date.
     */
    fun buildSyncRequest(authToken: String): RequestConsumer<Unit> {
        // read the last sync date we stored locally; the value is not used
        readLastSyncDate(true)

        // read the last sync date we received from the server
        val serverLastSyncDate: Long = readLastSyncDate(false) ?: 0

        // prepare the request to the server; the body is an empty change list
        val request: ApiRequest = ApiRequest.createPut(String.format("profiles/%s/sync", settings.identifier))
        with(request) {
            setHeader("X-Software-Token", authToken)
            // Formats 0 when no date is stored or the read failed.
            addFormParam("from", HttpUtils.formatDateTime(serverLastSyncDate))
            setBody("[]".toByteArray(Charsets.UTF_8), "application/json;charset=UTF-8")
        }

        return RequestConsumer(request) { result ->
            if (result.hasContent()) {
                // handle the server response
                val serverChanges: List<OperationWithExtras> = try {
                    val content: String? = result.content
                    // Null or blank content counts as no changes, so parse is not called.
                    if (content == null || content.isBlank()) emptyList() else ChangeParser.parse(content, settings)
                } catch (e: IOException) {
                    // Parse failures surface as RequestException, and the stored server date is
                    // not advanced.
                    throw RequestException(e)
                } catch (t1: SyncException) {
                    throw RequestException(t1)
                }
                if (!serverChanges.isEmpty()) {
                    // apply the changes to the local database
                    val maxTime: Long = settings.applyOperations(serverChanges, onSyncDone)
                    // Nothing is saved when no change carried a positive time.
                    if (maxTime > 0) {
                        // Plus one makes the next request start after the newest applied change;
                        // for example, 1000 is stored as 1001.
                        saveLastSyncDate(maxTime + 1, false)
                    }
                }
            }
            Unit
        }
    }

    companion object {
        /**
         * These are the cache keys for the stored dates; renaming them loses the saved values.
         */
        const val CLIENT_KEY: String = "sync-date.client"
        const val SERVER_KEY: String = "sync-date.server"
    }
}
