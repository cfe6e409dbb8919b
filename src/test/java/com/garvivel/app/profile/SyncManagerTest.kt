/*
 * Builds a SyncManager on a temporary support folder. Before the manager is created, a legacy
 * profiles.json is placed in the edition path, and the manager imports it and then deletes the
 * file. The tests cover starting and stopping, which profile is active for the session user
 * depending on the licence and the enabled state, the end of a timed unlock, and the licence, sync
 * and report calls made through a local WebService. Much of this work runs in the background, so
 * the tests poll with waitFor. @AfterTest stops the manager after each test.
 */
package com.garvivel.app.profile

import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.garvivel.admin.sync.model.LicenseStatus
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.clock.DeviceType
import com.garvivel.model2.ProfileRequests
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import standin.WebService
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job

/** The service core as Server builds it, on an empty data folder of its own. */
class SyncManagerTest {
    private val edition: Branding
    private val context: SyncManager

    init {
        // The property is set before getEdition and SyncManager run, so both work in this fresh
        // folder.
        System.setProperty("garvivel.support.dir", Files.createTempDirectory("core").toString())
        edition = BrandingProvider.getEdition()
        // the legacy file of profiles that a former version left
        Files.createDirectories(edition.path)
        Files.writeString(edition.path.resolve("profiles.json"),
            """{"date": "2026-12-01T10:00:00.000+0000", "profile": {"uid": "legacy", "webfilter_mode": "child"}}""")
        context = SyncManager(edition)
    }

    @AfterTest
    fun stop() = context.stop(true)

    /**
     * Polls up to 50 times, 100 ms apart, for about 5 s in all. The final assert fails the test if
     * the condition still does not hold.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 1..50) if (!condition()) Thread.sleep(100)
        assertTrue(condition())
    }

    @Test
    fun `the core starts on an empty folder, imports the legacy profiles once and stops cleanly`() {
        context.start()
        assertEquals(1, context.database.getBuild())
        assertTrue(Files.exists(edition.path.resolve("data.db")))
        // The import deletes the legacy file, so its absence shows the import has finished.
        waitFor { !Files.exists(edition.path.resolve("profiles.json")) }
        assertNotNull(context.profiles.getActiveProfiles().singleOrNull { it.identifier == "legacy" })
        context.stop(true)
        // stop(true) cancels the Job in the manager's coroutine context.
        assertTrue(context.coroutineContext[Job]!!.isCancelled)
    }

    @Test
    fun `the session user's profile is active while the licence passes and the service is enabled`() {
        waitFor { !Files.exists(edition.path.resolve("profiles.json")) }
        // The session user must be known, since !! fails the test otherwise. That user is mapped
        // to the imported legacy profile.
        context.deviceStore.saveProfiles(listOf(PlatformService.instance.sessionUserFlow.value!! to "legacy"))
        // Without a licence no profile is returned, even though the mapping exists.
        assertNull(context.findPendingUpload())
        context.database.saveLicense(License(LicenseType.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
        assertEquals("legacy", context.findPendingUpload()?.identifier)
        // A zero duration sets a disabled state with no end, as the timed-unlock test shows.
        context.updateState(ExpiringValue(false, 0.seconds))
        // The state changes in the background, so the test polls before checking that no profile
        // is returned anymore.
        waitFor { !context.getState().value.isEnabled }
        assertNull(context.findPendingUpload())
    }

    @Test
    fun `a timed unlock ends when its time is up, a permanent one stays`() {
        // Disabled for 500 ms: the first wait sees the change and the second sees the state turn
        // back to enabled.
        context.updateState(ExpiringValue(false, 500.milliseconds))
        waitFor { !context.getState().value.isEnabled }
        waitFor { context.getState().value.isEnabled }
        context.updateState(ExpiringValue(false, 0.seconds))
        // Waits longer than the 500 ms window above to show a zero duration never expires on its
        // own.
        Thread.sleep(1000)
        assertFalse(context.getState().value.isEnabled)
    }

    @Test
    fun `the licence check, the profile sync and the report upload go through the web service`() {
        val service = WebService(0, mapOf("parent@example.org" to "secret")).start()
        // Set before the manager is built, so the manager sends its requests to this service.
        System.setProperty("garvivel.ws.uri", service.uri.toString())
        val checked = SyncManager(BrandingProvider.getEdition())
        try {
            val login = runBlocking {
                checked.sender.requestData(ProfileRequests.createLicenseRequest("parent@example.org", "secret", "garvivel", "1.0.0",
                    "host-id", "host", DeviceType.COMPUTER, null, Locale.FRANCE, null, 0))
            }
            checked.database.setAuthToken(JSONObject(login.getOrThrow().content).getString("auth_token"))
            checked.database.saveLicense(License(LicenseType.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
            // checkLicense works in the background, so the invalid status is polled for.
            checked.checkLicense()
            // the stand-in refuses every licence
            waitFor { checked.database.observeLicense().value.status == LicenseStatus.INVALID }

            // the profile sync pulls what changed on the web service, the report upload sends the usage
            val session = runBlocking { checked.profiles.importJson("""{"date": "2026-12-01T10:00:00.000+0000", "profile": {"uid": "synced"}}""") }
            val change = URL(service.uri.resolve("/stand-in/profiles/synced/changes").toString()).openConnection() as HttpURLConnection
            change.requestMethod = "POST"
            change.doOutput = true
            change.outputStream.use { it.write("""{"type": "profile", "properties": {"name": "Léa"}}""".toByteArray()) }
            assertEquals(204, change.responseCode)
            // The sync pulls the change queued for the profile synced into the session's settings.
            runBlocking { checked.syncAllProfiles() }
            assertEquals("Léa", session.settings!!.profile.name)
            runBlocking {
                session.reports!!.recordApplication("osx:game", System.currentTimeMillis(), 1000)
                checked.sendReports()
            }
            assertTrue(URL(service.uri.resolve("/stand-in/reports").toString()).readText().contains("osx:game"))
        } finally {
            checked.stop(true)
            service.stop()
            System.clearProperty("garvivel.ws.uri")
        }
    }
}
