/*
 * Checks the profile model end to end. Settings built with the DSL are saved through a
 * ProfileStore backed by a Derby database in a temporary directory and must read back equal. Edits
 * made with the change builders must reach the listener given to openProfile and survive a reopen.
 * Profile JSON from the server and a profile list must parse, and usage reports must be uploaded
 * as JSON and kept until a successful response. example() and assertSameAsExample form a pair, so
 * a field added to one must be added to the other.
 */
package com.garvivel.data.model

import com.garvivel.clock.CalendarDate
import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.data.sync.ReportStorage
import com.garvivel.database.Database
import com.garvivel.database.MemoryPreferences
import com.garvivel.database2.DerbyDatabase
import com.garvivel.http.ApiError
import com.garvivel.http.ServiceResult
import com.garvivel.kill.TimeSettings
import com.garvivel.kill.TimeSettingsBuilder
import com.garvivel.kill.TimeSlots
import com.garvivel.model2.ProfileParser
import com.garvivel.schedule.Weekday
import com.garvivel.schedule.DayQuotas
import com.google.gson.stream.JsonReader
import java.io.File
import java.io.StringReader
import java.nio.file.Path
import java.util.Locale
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir

class ProfileModelTest {

    @TempDir
    lateinit var dir: Path

    private fun store(profile: String = "p1") =
        ProfileStore(Database(DerbyDatabase(File(dir.toFile(), "$profile/settings.db"), "settings")), MemoryPreferences())

    private val timeSettings: TimeSettings = TimeSettingsBuilder(DayQuotas().apply { setQuota(Weekday.MONDAY, 90) },
        TimeSlots().apply { bits.set(8, 20) }).build()

    /**
     * Covers profile fields, the web filter, one application with time settings and extra time,
     * and one blocked phone number.
     */
    private fun example() = Settings("p1") {
        configureSecondary {
            name = "Alice"
            gender = Gender.GIRL
            birthDate = CalendarDate(2012, 5, 4)
            locale = Locale.FRANCE
            timezone = TimeZone.getTimeZone("Europe/Paris")
        }
        configurePrimary {
            setFilterMode(WebFilterMode.Teenager)
            setDownloadBlocked(true)
        }
        defineItem("osx:game") {
            setDisplayName("Game")
            setBlocked(true)
            setTimeSettings(timeSettings)
            setExtraTime(ExtraTime(1_700_000_000, 30))
        }
        defineWidget("+33123456789") {
            setDisplayName("Mum")
            setLabel("home")
            setBlocked(true)
        }
    }

    private fun assertSameAsExample(s: Settings) {
        assertEquals("Alice", s.profile.name)
        assertEquals(Gender.GIRL, s.profile.gender)
        assertEquals(CalendarDate(2012, 5, 4), s.profile.birthDate)
        assertEquals(Locale.FRANCE, s.profile.locale)
        assertEquals("Europe/Paris", s.profile.timeZone?.id)
        assertEquals(WebFilterMode.Teenager, s.webFilter.filterMode)
        assertTrue(s.webFilter.downloadBlocked)
        val app = s.findItem("osx:game")!!
        assertEquals("Game", app.displayName)
        assertTrue(app.blocked)
        assertEquals(timeSettings, app.timeSettings)
        assertEquals(ExtraTime(1_700_000_000, 30), app.extraTime)
        val phone = s.findWidget("+33123456789")!!
        assertEquals("Mum", phone.displayName)
        assertEquals("home", phone.label)
        assertTrue(phone.blocked)
    }

    @Test
    fun settingsSavedThroughProfileStoreLoadBackEqual() {
        val locale = Locale.getDefault()
        try {
            // dates are written in ASCII digits whatever the service's locale
            Locale.setDefault(Locale("ar", "EG"))
            store().use { assertSameAsExample(it.updateProfile(example(), null, null)) }
        } finally {
            // Restored in finally so a failed assertion cannot leave the changed default locale in
            // place for later tests.
            Locale.setDefault(locale)
        }
        // A new store on the same file reads what the closed one saved.
        store().use { assertSameAsExample(it.openProfile("p1", null, null)) }
        // a profile saved without a gender has none
        store("p2").use { assertNull(it.updateProfile(Settings("p2") {}, null, null).profile.gender) }
    }

    @Test
    fun editsThroughTheChangeBuildersAreSavedAndEmitted() {
        val events = ArrayList<TimedEntity>()
        store().use { store ->
            store.updateProfile(example(), null, null)
            // The last argument receives lists of changed entities; each commit(true) below adds
            // one, which makes the four events counted afterwards.
            val s = store.openProfile("p1", null) { events.addAll(it) }

            ProfileUpdate(s.profile).withDisplayName("Bob").commit(true)
            ObjectChangeBuilder(s.findItem("osx:game")!!).setBlocked(false).commit(true)
            s.webFilter.edit().withFilterMode(WebFilterMode.Child).commit(true)
            PhoneNumberUpdate(s.findWidget("+33123456789")!!).withBlocked(false).commit(true)
            assertEquals(4, events.size)
            @Suppress("UNCHECKED_CAST")
            assertTrue((events[2] as ObjectChange<WebFilter>).hasChanged(WebFilter::filterMode))

            // The pending change comes back as a single ObjectDelta whose added list holds the new
            // number.
            val added = s.createChangeBuilder().withWidget(PhoneNumber("+33987654321", "FR") { setLabel("work") }).collect(false)
            assertEquals(listOf("+33987654321"), (added.single() as ObjectDelta).added?.map { it.identifier })
            val builder = s.createChangeBuilder()
            builder.getWidgets().recordDeletion("+33123456789")
            // The reopened store below shows this deletion and the addition above both saved.
            assertEquals(listOf("+33123456789"), (builder.collect(false).single() as ObjectDelta).removed?.map { it.identifier })
        }
        store().use { store ->
            val s = store.openProfile("p1", null, null)
            assertEquals("Bob", s.profile.name)
            assertFalse(s.findItem("osx:game")!!.blocked)
            assertEquals(WebFilterMode.Child, s.webFilter.filterMode)
            assertEquals(listOf("+33987654321"), s.listWidgets().map { it.identifier })
            assertEquals("work", s.findWidget("+33987654321")!!.label)
        }
    }

    @Test
    fun theServersProfileJsonAndProfileListAreRead() {
        // The parser maps "male" to BOY and "seventeen" to Seventeen; in the quotas array, index 0
        // is read as Sunday and index 6 as Saturday, according to the assertions below.
        val s = SettingsParser.parseSettings(JSONObject("""{"uid": "p9", "name": "Zoe", "gender": "male",
            "birth_date": "2011-02-03", "webfilter_mode": "seventeen", "download_filter": true,
            "applications": [{"uid": "osx:chat", "name": "Chat", "blocked": false, "quotas": [0, 60, 60, 60, 60, 60, 120],
              "quotas_enabled": true, "time_ranges": [8, 12, 148], "time_ranges_enabled": true}],
            "phone_numbers": [{"uid": "+441234567890", "name": "Dad", "label": "mobile", "blocked": true}]}"""))
        assertEquals("p9", s.identifier)
        assertEquals(Gender.BOY, s.profile.gender)
        assertEquals(CalendarDate(2011, 2, 3), s.profile.birthDate)
        assertEquals(WebFilterMode.Seventeen, s.webFilter.filterMode)
        val ts = s.findItem("osx:chat")!!.timeSettings!!
        assertEquals(120, ts.getQuota(Weekday.SATURDAY))
        assertEquals(0, ts.getQuota(Weekday.SUNDAY))
        // The first set bit is 0 and the first clear bit is 8, so the first open run covers slots
        // 0 to 7.
        assertEquals(0 until 8, ts.slots.bits.nextSetBit(0) until ts.slots.bits.nextClearBit(0))
        assertTrue(s.findWidget("+441234567890")!!.blocked)

        val summaries = ProfileParser.parseProfiles(JsonReader(StringReader(
            """[{"uuid": "b", "name": "Zed", "gender": "male"}, {"uuid": "a", "name": "amy", "gender": null, "age": 3}, {"uuid": "c"}]""")))
        // The entry without a name is left out, and the names sort regardless of case: "amy" comes
        // before "Zed", although a case-sensitive order would put "Z" first.
        assertEquals(listOf("amy", "Zed"), summaries.map { it.name })
        assertNull(summaries[0].gender)
        assertEquals(Gender.BOY, summaries[1].gender)
    }

    /**
     * A successful response has status 204 and no error, a failed one status 500 with the given
     * error; neither has content.
     */
    private fun result(error: ApiError?) = object : ServiceResult(if (error == null) 204 else 500) {
        override fun getContent(): String? = null
        override fun getError(): ApiError? = error
    }

    @Test
    fun usageReportsAreRecordedSentAndClearedOnceSent(): Unit = runBlocking {
        val reports = ReportStorage(example(), Database(DerbyDatabase(File(dir.toFile(), "data.db"), "reports")))
        val now = System.currentTimeMillis()
        // The usage is recorded as 60,000 ms and uploaded as a duration of 60, so the upload is in
        // seconds.
        reports.recordApplication("osx:game", now - 60_000, 60_000)
        reports.recordApplication("osx:chat", now, 5_000)

        val upload = reports.sendReports("token")!!
        assertEquals("reports", upload.request.path)
        val body = JSONObject(String(upload.request.body!!.toBytes()))
        assertEquals("p1", body.getString("profile"))
        val apps = body.getJSONArray("applications")
        // Applications are uploaded in the order they were recorded.
        assertEquals(listOf("osx:game", "osx:chat"), (0 until apps.length()).map { apps.getJSONObject(it).getString("uid") })
        assertEquals(60, apps.getJSONObject(0).getInt("duration"))

        // A failed response makes the consumer throw and leaves the reports in place, so the next
        // sendReports returns a batch again.
        assertFailsWith<Exception> { upload.consumer(result(ApiError(1, "down", null))) }
        val again = reports.sendReports("token")!!
        again.consumer(result(null))
        // After a successful response nothing is left to send, and sendReports returns null.
        assertNull(reports.sendReports("token"))
        reports.clearAll()
    }
}
