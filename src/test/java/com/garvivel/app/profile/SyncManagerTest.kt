package com.garvivel.app.profile

import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.garvivel.app.exclusions.PlatformService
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

    private fun waitFor(condition: () -> Boolean) {
        for (i in 1..50) if (!condition()) Thread.sleep(100)
        assertTrue(condition())
    }

    @Test
    fun `the core starts on an empty folder, imports the legacy profiles once and stops cleanly`() {
        context.start()
        assertEquals(1, context.database.getBuild())
        assertTrue(Files.exists(edition.path.resolve("data.db")))
        waitFor { !Files.exists(edition.path.resolve("profiles.json")) }
        assertNotNull(context.profiles.getActiveProfiles().singleOrNull { it.identifier == "legacy" })
        context.stop(true)
        assertTrue(context.coroutineContext[Job]!!.isCancelled)
    }

    @Test
    fun `the session user's profile is active while the licence passes and the service is enabled`() {
        waitFor { !Files.exists(edition.path.resolve("profiles.json")) }
        context.deviceStore.saveProfiles(listOf(PlatformService.instance.sessionUserFlow.value!! to "legacy"))
        assertNull(context.findPendingUpload())
        context.database.saveLicense(License(LicenseType.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
        assertEquals("legacy", context.findPendingUpload()?.identifier)
        context.updateState(ExpiringValue(false, 0.seconds))
        waitFor { !context.getState().value.isEnabled }
        assertNull(context.findPendingUpload())
    }

    @Test
    fun `a timed unlock ends when its time is up, a permanent one stays`() {
        context.updateState(ExpiringValue(false, 500.milliseconds))
        waitFor { !context.getState().value.isEnabled }
        waitFor { context.getState().value.isEnabled }
        context.updateState(ExpiringValue(false, 0.seconds))
        Thread.sleep(1000)
        assertFalse(context.getState().value.isEnabled)
    }
}
