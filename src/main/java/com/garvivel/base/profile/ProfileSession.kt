package com.garvivel.base.profile

import com.garvivel.schedule.Clock
import com.garvivel.database.ManagedKeyValueTable
import com.garvivel.data.model.ProfileStore
import com.garvivel.data.model.Settings
import com.garvivel.data.model.TimedEntity
import com.garvivel.data.sync.ReportStorage
import com.garvivel.model.requestdb.RequestStore
import com.garvivel.d.sync.SyncClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking
import java.io.IOException

/**
 * Complete "session" around a particular profile.  Allows clients to open the settings database,
 * the report database, and the request database
 */
class ProfileSession(val identifier: String, private val clock: Clock) {
    /** Used to manage this profile's settings */
    var settings: Settings? = null
        private set

    /** Used to store the reports */
    var reports: ReportStorage? = null
        private set

    /** Used to store the extra-time requests */
    var requests: RequestStore? = null
        private set

    /** Sync client whose updates are forwarded to [updates] */
    var syncClient: SyncClient? = null
        private set

    private var metadata: ManagedKeyValueTable? = null

    /**
     * Buffers up to 16 undelivered updates; beyond that tryEmit returns false and the update is
     * dropped.
     */
    private val _updates = MutableSharedFlow<List<TimedEntity>>(extraBufferCapacity = 16)

    /** Updates forwarded from [syncClient] */
    val updates: SharedFlow<List<TimedEntity>> get() = _updates.asSharedFlow()

    /** Whether the profile is loaded */
    val isLoaded get() = settings != null

    fun load(factory: DataSource) {
        // Opens the stored profile along with its sync client, report store and request store.
        open(factory, null, true)
    }

    fun load(settings: Settings, factory: DataSource, shouldCreate: Boolean) {
        // Refused here because open would otherwise return silently without applying these
        // settings.
        if (isLoaded) throw IllegalStateException("Cannot import profile while already loaded")
        open(factory, settings, shouldCreate)
    }

    private fun open(factory: DataSource, settings: Settings?, shouldCreate: Boolean) {
        // A second open is a no-op, so stores are never opened twice.
        if (isLoaded) return
        metadata = ManagedKeyValueTable(factory.query(identifier, QueryOptions.METADATA), "profile_metadata")
        val store = ProfileStore(factory.query(identifier, QueryOptions.SETTINGS), metadata!!)
        // With no settings given, the saved profile is opened; otherwise the given settings go
        // through updateProfile.
        this.settings = if (settings == null) store.openProfile(identifier, clock, null) else store.updateProfile(settings, clock, null)
        // throw an exception if loaded identifier does not match
        if (this.settings!!.identifier != identifier) {
            // The settings store and the metadata are closed and settings cleared, so isLoaded stays
            // false.
            store.close()
            metadata?.close()
            metadata = null
            this.settings = null
            throw IOException("saved profile does not match expected profile.")
        }
        // if we shouldn't create, then just close now
        if (!shouldCreate) {
            // Without shouldCreate, the profile is only opened or updated, then released, leaving
            // isLoaded false.
            unload()
            return
        }
        // otherwise open all of the files
        syncClient = SyncClient(this.settings!!) {
            // tryEmit never suspends the sync callback.
            _updates.tryEmit(it)
        }
        reports = ReportStorage(this.settings!!, factory.query(identifier, QueryOptions.REPORT))
        requests = RequestStore(this.settings!!, factory.query(identifier, QueryOptions.REQUEST))
    }

    /** Close this profile and associated resources */
    fun unload() {
        syncClient = null
        requests?.close()
        requests = null
        // Blocks the caller until the reports are cleared, starting on the current thread.
        runBlocking(Dispatchers.Unconfined) {
            reports?.clearAll()
        }
        reports = null
        settings?.observer?.close()
        settings = null
        metadata?.close()
        metadata = null
    }
}
