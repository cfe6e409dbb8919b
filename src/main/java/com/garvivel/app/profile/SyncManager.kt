package com.garvivel.app.profile

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.app.cache.InstalledAppsCache
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.app.exclusions.UserProfileStore
import com.garvivel.admin.network.ApiClient
import com.garvivel.b.c.notify.UserSession
import com.garvivel.admin.session.ServerClock
import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseStatus
import com.garvivel.admin.sync.model.SystemUser
import com.garvivel.data.model.Settings
import com.garvivel.base.profile.ProfileCache
import com.garvivel.base.profile.ProfileSession
import com.garvivel.database.DatabaseUtil
import com.garvivel.clock.Payload.Companion.schedule
import com.garvivel.clock.Payload.Companion.scheduleAtFixedRate
import java.io.IOException
import java.net.Proxy
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest

class SyncManager(val edition: Branding) : CoroutineScope {

    /**
     * One daemon thread runs every coroutine of this scope in turn, and it does not keep the JVM
     * alive at exit.
     */
    val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor(
        ThreadFactoryBuilder().setDaemon(true).setNameFormat("com.example.server.(%d)")
            .build()
    ).asCoroutineDispatcher()


    /**
     * One SupervisorJob for the whole scope: a failing coroutine does not cancel the others, and
     * stop() cancels them all.
     */
    final override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher

    internal val deviceStore: UserProfileStore

    val installedApps: InstalledAppsCache
    val serverClock: ServerClock
    internal val profiles: ProfileCache

    val sender: ApiClient
    val database: LicenseStore

    val sessions = ConcurrentHashMap<String, UserSession>()
    private val shutdownHook = Thread(::onShutdownHook)

    private var lastSyncNanos = 0L

    /**
     * Starts enabled with a zero duration.
     */
    internal val stateFlow = MutableStateFlow(ExpiringValue(true, 0.seconds))
    internal var syncJob: Job? = null

    init {
        val dataDir = Files.createDirectories(edition.path)
        serverClock = ServerClock()

        val dbPath = dataDir.resolve("data.db")
        val profilesDir = dataDir.resolve("profiles")

        profiles = ProfileCache(
            ProfileStore(profilesDir),
            serverClock
        )

        // The migration runs on the dispatcher thread and may still be running when the
        // constructor returns.
        launch {
            ProfileMigrator.migrate(profiles, dataDir.resolve("profiles.json"))
        }

        database = LicenseStore(dbPath, serverClock)
        val build = database.getBuild()
        if (build <= 0) {
            // No build recorded yet: bring the installer data up to date, then record build 1
            database.ensureInstallerData(build)
            database.markBuild(1)
        }
        deviceStore = UserProfileStore(dbPath)

        installedApps = InstalledAppsCache(dbPath, serverClock, edition)
        sender = ApiClient(database, edition.uri, Proxy.NO_PROXY)
    }

    private fun onShutdownHook() {
        // Called during JVM shutdown, when removing a hook would throw IllegalStateException, so
        // the hook is left registered.
        stop(removeHook = false)
    }

    fun start() {
        launch { StatusFlowCollector(this@SyncManager).collectServiceEvents() }
        installedApps.loadApps()

        Runtime.getRuntime().addShutdownHook(shutdownHook)

        scheduleAtFixedRate(
            Duration.ZERO.inWholeMilliseconds,
            1.hours.inWholeMilliseconds,
            ClockSyncLambda(this)::invoke
        )

        scheduleAtFixedRate(
            10.minutes.inWholeMilliseconds,
            20.minutes.inWholeMilliseconds,
            RunLicenseCheckLambda(this)::invoke
        )

        scheduleAtFixedRate(1.minutes.inWholeMilliseconds, 5.minutes.inWholeMilliseconds, RunUpdateCheckLambda(this)::invoke)

        scheduleAtFixedRate(
            1.minutes.inWholeMilliseconds,
            12.hours.inWholeMilliseconds,
            ReportStatusLambda(this)::invoke
        )
    }

    fun stop(removeHook: Boolean) {
        if (isActive) {
            cancel()
            if (removeHook) Runtime.getRuntime().removeShutdownHook(shutdownHook)
        }
        // Stores are closed after the dispatcher, so no new tasks are queued onto it while they
        // shut down.
        dispatcher.close()
        installedApps.closeDatabase()
        database.close()
        profiles.refreshAll()
        deviceStore.close()
    }

    fun checkLicense() {
        schedule(
            Duration.ZERO.inWholeMilliseconds,
            ResetLambda(this)
        )
    }

    private suspend fun sendAppChanges(uuid: String) {
        try {
            val spec = installedApps.createSyncRequest(uuid)
            if (spec == null) ServiceLogger.log.info("no installed app changes. Skip sync")
            else sender.requestFromSpec(spec)
        } catch (e: IOException) {
            ServiceLogger.log.warn("Data sending error", e)
        }
    }

    internal suspend fun sendReports() {
        val uuid = database.authToken
        // A missing or empty auth token means there is no login, so nothing is sent.
        if (uuid == null || !DatabaseUtil.isNotEmpty(uuid)) return

        sendAppChanges(uuid)

        // Each profile's IOException is caught separately, so one failed report does not stop the
        // rest.
        for (profile in profiles.getActiveProfiles()) try {
            val spec = profile.reports?.sendReports(uuid)
            if (spec == null) ServiceLogger.log.info("No new report. Skip Sync")
            else sender.requestFromSpec(spec)
        } catch (e: IOException) {
            ServiceLogger.log.warn("Data reporting error", e)
        }
    }

    // Uploads only when 30 seconds have passed since the last completed round; stops at the first profile without a request
    private suspend fun syncRemainingItems(uuid: String, iterator: Iterator<ProfileSession>) {
        // The iterator must not be empty. syncAllProfiles returns early on an empty list, which
        // guarantees this.
        val profile = iterator.next()

        val spec = profile.syncClient?.buildSyncRequest(uuid)
        // Uploads only when 30 seconds have passed since the last completed round. For example, if
        // a round finished at T, a call at T+20s sends nothing.
        if (spec != null && System.nanoTime() - lastSyncNanos >= TimeUnit.SECONDS.toNanos(30L)) {
            sender.requestFromSpec(spec)
            // The timestamp moves only after the last profile uploads. A round that stops early
            // leaves it unchanged, so the next call can retry at once.
            if (!iterator.hasNext()) lastSyncNanos = System.nanoTime()
            else syncRemainingItems(uuid, iterator)
        }
    }

    internal suspend fun syncAllProfiles() {
        val uuid = database.authToken
        if (uuid == null || !DatabaseUtil.isNotEmpty(uuid)) return

        val activeProfiles = profiles.getActiveProfiles()
        if (activeProfiles.isEmpty()) return

        sendAppChanges(uuid)
        // An IOException from an upload is not caught here and ends the round, unlike in
        // sendReports.
        syncRemainingItems(uuid, activeProfiles.iterator())
    }

    internal fun runLicenseCheck() {
        val uuid = database.authToken
        if (uuid == null || !DatabaseUtil.isNotEmpty(uuid)) return

        launch(block = SubmitRequestLambda(this))
    }

    fun hasProfiles(): Boolean = !profiles.isEmpty

    fun observeSyncState(): Flow<ProfileSession?> = combine(
        database.observeLicense(),
        stateFlow,
        PlatformService.instance.sessionUserFlow
            .transformLatest(LatestQueryFlowEmitter(this)),
        FilterResultLambda()
    )

    fun getState(): StateFlow<ExpiringValue> = stateFlow.asStateFlow()

    fun findPendingUpload(): ProfileSession? {
        // Returns null if the license is invalid, sync is disabled, there is no session user, or
        // that user has no stored profile.
        if (database.observeLicense().value.status == LicenseStatus.INVALID) return null
        if (!stateFlow.value.isEnabled) return null

        val userName = PlatformService.instance.sessionUserFlow.value
            ?: return null
        val orNull = deviceStore.getProfile(userName) ?: return null
        // Blocks the calling thread until the query finishes.
        return runBlocking(block = FirstQueryLambda(this, orNull))
    }

    fun updateState(state: ExpiringValue) {
        launch(block = ScheduleStateLambda(this, state))
    }

    fun watchProfile(uuid: String): Flow<ProfileSession?> {
        return profiles.observeProfile(uuid)
    }

    fun watchUser(user: String): Flow<ProfileSession?> {
        return deviceStore.watchProfile(user).transformLatest(QueryFlowEmitter(this))
    }

    suspend fun findProfile(profileSettings: Settings): ProfileSession {
        return profiles.createProfile(profileSettings, true)
    }

    suspend fun loadProfiles(uuid: String): List<ProfileSession> {
        return profiles.importProfiles(uuid)
    }

    fun listDevices(): List<SystemUser> {
        return deviceStore.users
    }

    fun submitRequests(req: List<Pair<String, String?>>) {
        deviceStore.saveProfiles(req)
    }

    fun resync(immediate: Boolean) {
        ServiceLogger.log.debug("resync")

        launch(block = RefreshLambda(this, immediate))

    }

    fun onLicenseChange(license: License) {
        ServiceLogger.log.info("onLicenseChange: {}", license)

        // Only an INVALID status refreshes installer data. Other statuses are just logged.
        if (license.status == LicenseStatus.INVALID) database.refreshInstallerData()
    }
}
