/*
 * Checks three platform parts. The first is the installed-application list, read from .desktop
 * files in a folder named by a system property and uploaded, additions and removals alike, by
 * sendReports. The second is the proxy configuration files written under the system folder and
 * removed again. The third is UserProfileStore, which maps session users to profiles with a guest
 * fallback. The system properties are set before SyncManager is built, and the first manager is
 * stopped before a second one opens the same support folder.
 */
package com.garvivel.app.cache

import com.garvivel.app.exclusions.PlatformService
import com.garvivel.app.exclusions.UserProfileStore
import com.garvivel.app.profile.BrandingProvider
import com.garvivel.app.profile.SyncManager
import com.garvivel.clock.DeviceType
import com.garvivel.core.proxy.ProxySettings
import com.garvivel.model2.ProfileRequests
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import standin.WebService

class InstalledAppsTest {
    @Test
    fun `installed applications are stored, and their additions and removals uploaded as PUT device-applications`() {
        val service = WebService(0, mapOf("parent@example.org" to "secret")).start()
        val applications = Files.createTempDirectory("applications")
        // A minimal desktop entry whose Name, Sleep, is what the assertions expect for the uid
        // osx:sleep.
        Files.writeString(applications.resolve("sleep.desktop"), "[Desktop Entry]\nName=Sleep\nExec=/usr/bin/sleep 1\n")
        System.setProperty("garvivel.applications.dir", applications.toString())
        System.setProperty("garvivel.support.dir", Files.createTempDirectory("apps").toString())
        System.setProperty("garvivel.ws.uri", service.uri.toString())
        val context = SyncManager(BrandingProvider.getEdition())
        try {
            val login = runBlocking {
                context.sender.requestData(ProfileRequests.createLicenseRequest("parent@example.org", "secret", "garvivel", "1.0.0",
                    "host-id", "host", DeviceType.COMPUTER, null, Locale.FRANCE, null, 0))
            }
            // Storing the token lets sendReports make authenticated uploads.
            context.database.setAuthToken(JSONObject(login.getOrThrow().content).getString("auth_token"))
            context.installedApps.loadApps()
            assertEquals("Sleep", context.installedApps.getAppName("osx:sleep"))
            runBlocking { context.sendReports() }
            // The devices endpoint shows the uploaded map of application uid to name.
            assertContains(URL(service.uri.resolve("/stand-in/devices").toString()).readText(), "\"osx:sleep\":\"Sleep\"")
            // The first manager is stopped before the next one starts on the same support folder.
            context.stop(true)

            // at the next start, an application no longer installed is sent as removed
            Files.delete(applications.resolve("sleep.desktop"))
            // The new manager starts on the same support folder, so it can tell the deleted
            // application from the ones uploaded before.
            val next = SyncManager(BrandingProvider.getEdition())
            try {
                next.installedApps.loadApps()
                runBlocking { next.sendReports() }
                assertFalse(URL(service.uri.resolve("/stand-in/devices").toString()).readText().contains("osx:sleep"))
            } finally {
                next.stop(true)
            }
        } finally {
            service.stop()
            System.clearProperty("garvivel.applications.dir")
            System.clearProperty("garvivel.ws.uri")
        }
    }

    @Test
    fun `starting the proxy writes the system proxy and the Firefox autoconfig, stopping clears them`() {
        // Without the property, the folder is "system", resolved against the working folder.
        val folder = Paths.get(System.getProperty("garvivel.system.dir", "system"))
        val config = PlatformService.instance.proxyConfig
        // Settings write the port into proxy.properties and create the browser configuration
        // files; passing null removes them again.
        config.applyConfig(ProxySettings("127.0.0.1", 4040))
        assertContains(Files.readString(folder.resolve("proxy.properties")), "4040")
        assertTrue(Files.exists(folder.resolve("firefox/digitalcoach.cfg")))
        assertTrue(Files.exists(folder.resolve("firefox/pref/autoconfig.js")))
        config.applyConfig(null)
        assertFalse(Files.readString(folder.resolve("proxy.properties")).contains("4040"))
        assertFalse(Files.exists(folder.resolve("firefox/digitalcoach.cfg")))
    }

    @Test
    fun `the user to profile map is saved and read, the guest account included`() {
        UserProfileStore(Files.createTempDirectory("users").resolve("data.db")).use { store ->
            store.saveProfiles(listOf("alice" to "p1"))
            assertEquals("p1", store.getProfile("alice"))
            // a user without an entry takes the guest's profile, which a single entry also sets
            assertEquals("p1", store.getProfile("bob"))
            // A null profile removes alice's entry. With two entries the guest profile is left as
            // it was, which is why carol still gets p1.
            store.saveProfiles(listOf("alice" to null, "bob" to "p2"))
            assertNull(store.getProfile("alice"))
            assertEquals("p2", store.getProfile("bob"))
            assertEquals("p1", store.getProfile("carol"))
        }
    }
}
