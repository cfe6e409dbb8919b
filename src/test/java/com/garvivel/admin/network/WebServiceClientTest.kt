/*
 * Runs ApiClient against a local WebService that accepts one account, with each test opening a
 * LicenseStore kept in a JUnit temporary folder. Every test first logs in to get an auth_token. It
 * then sends licence status, profile sync or report requests built by other classes, and checks
 * what they change in the stored licence, the profile settings and the data the service recorded.
 * The post and get helpers reach the service's own paths directly. post queues profile changes for
 * a later sync, and get reads back what was uploaded.
 */
package com.garvivel.admin.network

import com.garvivel.account.login.LicenseStatus
import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.garvivel.app.profile.BrandingProvider
import com.garvivel.app.profile.LicenseStore
import com.garvivel.clock.DeviceType
import com.garvivel.d.sync.SyncClient
import com.garvivel.data.model.ProfileStore
import com.garvivel.data.model.Settings
import com.garvivel.data.model.TimedEntity
import com.garvivel.data.model.WebFilterMode
import com.garvivel.data.sync.ReportStorage
import com.garvivel.database.Database
import com.garvivel.database.ManagedKeyValueTable
import com.garvivel.database2.DerbyDatabase
import com.garvivel.http.ErrorCode
import com.garvivel.http.request.HttpErrorException
import com.garvivel.model2.ProfileRequests
import com.garvivel.schedule.Clock
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir
import standin.WebService

class WebServiceClientTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Port 0 lets the system pick a free port. The map holds the only account the service accepts,
     * so login("secret") succeeds and login("wrong") is refused. Because the service starts in a
     * field initialiser, every test instance gets a service of its own.
     */
    private val service = WebService(0, mapOf("parent@example.org" to "secret")).start()
    private val clock = object : Clock {
        override fun now() = System.currentTimeMillis()
    }

    /**
     * Stops this instance's service once each test ends, whether the test passed or failed.
     */
    @AfterTest
    fun stop() = service.stop()

    /**
     * Each call opens the same data.db inside the temporary folder, so callers close the store
     * with use before another test step opens it again.
     */
    private fun prefs() = LicenseStore(dir.resolve("data.db"), clock)

    /**
     * The result's content is the service's JSON reply. On success it carries auth_token, which
     * the tests store before any request that needs a login.
     */
    private suspend fun ApiClient.login(password: String) = requestData(ProfileRequests.createLicenseRequest(
        "parent@example.org", password, "garvivel", "1.0.0", "host-id", "host", DeviceType.COMPUTER, null, Locale.FRANCE, null, 0))

    /**
     * Asserting 204 here makes a change the service rejects fail the test at once, rather than
     * surfacing later as a missing value after the sync.
     */
    private fun post(path: String, json: String) {
        val connection = URL(service.uri.resolve("/stand-in/$path").toString()).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(204, connection.responseCode)
    }

    private fun get(path: String) = URL(service.uri.resolve("/stand-in/$path").toString()).readText()

    /**
     * First a status request overwrites the saved PREMIUM licence with UNDEFINED but keeps its
     * email. Then an unregistered token makes the service answer DUID_NOT_REGISTRED, and the
     * client clears both the token and the stored licence.
     */
    @Test
    fun theStatusCheckStoresTheRefusedLicenceAndAnUnknownDeviceDropsTheLogin(): Unit = runBlocking {
        prefs().use { prefs ->
            val api = ApiClient(prefs, service.uri, Proxy.NO_PROXY)
            val token = JSONObject(api.login("secret").getOrThrow().content).getString("auth_token")
            prefs.setAuthToken(token)
            prefs.saveLicense(License(LicenseType.PREMIUM, "parent@example.org", false, 0, false))

            // buildStatusRequest reads the token and licence from prefs, so setAuthToken and
            // saveLicense must run before it.
            api.requestFromSpec(LicenseStatus.buildStatusRequest(prefs, BrandingProvider.getEdition())).getOrThrow()
            assertEquals(LicenseType.UNDEFINED, prefs.observeLicense().value.type)
            assertEquals("parent@example.org", prefs.observeLicense().value.email)

            prefs.setAuthToken("unknown")
            val failure = api.requestFromSpec(LicenseStatus.buildStatusRequest(prefs, BrandingProvider.getEdition())).exceptionOrNull()
            // If the failure is not an HttpErrorException, the cast throws and the test fails
            // there.
            assertEquals(ErrorCode.DUID_NOT_REGISTRED, (failure as HttpErrorException).error.result)
            assertNull(prefs.authToken)
            assertNull(prefs.observeLicense().value.email)
        }
    }

    /**
     * Covers three failures: a refusal by the service arrives as HttpErrorException with its
     * status, code and message; a refused connection arrives as IOException; a reply whose status
     * line lacks its reason phrase still succeeds.
     */
    @Test
    fun errorsAreTheWebServicesOrTheNetworks(): Unit = runBlocking {
        prefs().use { prefs ->
            val error = ApiClient(prefs, service.uri, Proxy.NO_PROXY).login("wrong").exceptionOrNull()
            assertIs<HttpErrorException>(error)
            assertEquals(403, error.statusCode)
            assertEquals(ErrorCode.UNEXPECTED_ERROR, error.error.result)
            assertEquals("invalid email or password", error.error.message)

            // Port 1 on loopback normally has no listener, so the connection is refused before any
            // HTTP exchange.
            val closed = URI.create("http://127.0.0.1:1/api/v1/")
            assertIs<IOException>(ApiClient(prefs, closed, Proxy.NO_PROXY).login("secret").exceptionOrNull())

            // a status line without its reason phrase
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
                thread(isDaemon = true) {
                    server.accept().use { socket ->
                        val input = socket.getInputStream().bufferedReader()
                        // Reads header lines up to the blank line and keeps the first
                        // Content-Length value. For example, "Content-Length: 120" gives 120, and
                        // a request without the header gives 0.
                        val length = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
                            .firstNotNullOfOrNull { it.substringAfter("Content-Length:", "").trim().toIntOrNull() } ?: 0
                        // Consumes the request body before answering, so the client has finished
                        // writing when the reply arrives.
                        input.read(CharArray(length))
                        // The status line is "HTTP/1.1 200" with no reason text. Content-Length 2
                        // matches the two bytes of "{}".
                        socket.getOutputStream().write("HTTP/1.1 200\r\nContent-Type: application/json\r\nContent-Length: 2\r\n\r\n{}".toByteArray())
                    }
                }
                val bare = URI.create("http://127.0.0.1:${server.localPort}/api/v1/")
                // The content is the raw body, so getting "{}" back shows the bare status line was
                // accepted.
                assertEquals("{}", ApiClient(prefs, bare, Proxy.NO_PROXY).login("secret").getOrThrow().content)
            }
        }
    }

    /**
     * Queues four changes on the service, then checks that one sync applies them, that a second
     * sync brings nothing, that a later change still arrives, and that the result survives a
     * reload. It ends by checking that usage reports are uploaded exactly once.
     */
    @Test
    fun changesMadeOnTheWebServiceReachTheProfileAndReportsAreUploaded(): Unit = runBlocking {
        prefs().use { prefs ->
            val api = ApiClient(prefs, service.uri, Proxy.NO_PROXY)
            val token = JSONObject(api.login("secret").getOrThrow().content).getString("auth_token")
            val file = File(dir.toFile(), "p1/settings.db")
            // Both tables live in the same settings.db file. The store is closed by the use block
            // below, after every check.
            val store = ProfileStore(Database(DerbyDatabase(file, "settings")), ManagedKeyValueTable(DerbyDatabase(file, "metadata"), "metadata"))
            store.use {
                // The Settings returned here is the live object the sync updates, which is why the
                // assertions read it directly.
                val settings = store.updateProfile(Settings("p1") {}, null, null)
                val synced = ArrayList<TimedEntity>()
                // The callback collects the entities each sync applied, so an empty list shows a
                // round brought nothing new.
                val client = SyncClient(settings) { synced.addAll(it) }

                post("profiles/p1/changes", """{"type": "profile", "source": "web", "properties": {"name": "Léa", "gender": "female"}}""")
                post("profiles/p1/changes", """{"type": "profile", "properties": {"webfilter_mode": "child", "download_filter": null}}""")
                // Seven quota values are sent, and the assertion below expects 60 for SATURDAY.
                post("profiles/p1/changes", """{"type": "application", "uid": "osx:game", "properties": {"blocked": true, "name": "Game",
                    "quotas": [30, 30, 30, 30, 30, 60, 60], "quotas_enabled": true, "time_ranges": null}}""")
                post("profiles/p1/changes", """{"type": "phone_number", "uid": "+33600000000", "properties": {"blocked": true, "name": "Unknown", "label": "spam"}}""")
                api.requestFromSpec(client.buildSyncRequest(token)).getOrThrow()

                assertEquals("Léa", settings.profile.name)
                assertEquals(WebFilterMode.Child, settings.webFilter.filterMode)
                assertTrue(settings.findItem("osx:game")!!.blocked)
                assertEquals(60, settings.findItem("osx:game")!!.timeSettings!!.getQuota(com.garvivel.schedule.Weekday.SATURDAY))
                assertEquals("spam", settings.findWidget("+33600000000")!!.label)
                assertTrue(synced.isNotEmpty())

                // the next sync asks only for what came later
                synced.clear()
                api.requestFromSpec(client.buildSyncRequest(token)).getOrThrow()
                assertTrue(synced.isEmpty())
                post("profiles/p1/changes", """{"type": "application", "uid": "osx:game", "properties": {"blocked": false}}""")
                api.requestFromSpec(client.buildSyncRequest(token)).getOrThrow()
                // After this later change, the item is no longer found in the settings.
                assertNull(settings.findItem("osx:game"))

                // saved: a new load has the changes
                assertEquals("Léa", store.openProfile("p1", null, null).profile.name)

                // Reports are kept in a separate data.db next to settings.db and are tied to the
                // same settings.
                val reports = ReportStorage(settings, Database(DerbyDatabase(File(dir.toFile(), "p1/data.db"), "reports")))
                reports.recordApplication("osx:game", System.currentTimeMillis(), 1000)
                // sendReports returns a request only while reports are pending, so the !! fails
                // the test if the recorded usage was lost.
                api.requestFromSpec(reports.sendReports(token)!!).getOrThrow()
                assertEquals("osx:game", JSONArray(get("reports")).getJSONObject(0).getJSONArray("applications").getJSONObject(0).getString("uid"))
                // Once uploaded, nothing is pending, so no request is built.
                assertNull(reports.sendReports(token))
                reports.clearAll()
            }
        }
    }
}
