/*
 * Runs the service in-process through its Windows service entry or its main, and drives it over
 * loopback port 3800 with clients that play a console or an agent. Each client sends its session
 * request as it connects, and collects reply statuses and notifications in blocking queues. The
 * tests poll those queues with ten-second limits. Every test ends with a stop, then waits on the
 * queue that start returns, so the service has returned before the next test begins.
 */
package entrypoint

import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.app.profile.BrandingProvider
import com.garvivel.app.profile.SyncManager
import com.garvivel.core.api.Connection
import com.garvivel.core.api.Dispatcher
import com.garvivel.core.api.MessageType
import com.garvivel.core.api.NotificationType
import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import com.garvivel.data.model.Gender
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import standin.WebService

/**
 * The service as the Windows service entry starts and stops it, driven by consoles and agents on
 * the admin socket.
 */
class ServiceTest {
    /**
     * Runs for every test instance, so each test works on its own fresh copy of the working
     * folder's support directory and starts from the same files.
     */
    init {
        // an empty data folder beside the installed URL lists
        val support = Files.createTempDirectory("service")
        File("support").copyRecursively(support.toFile())
        System.setProperty("garvivel.support.dir", support.toString())
        System.setProperty("garvivel.ws.uri", "http://127.0.0.1:1/api/v1/")
    }

    /** a console (role 0) or an agent (role 1) of the given name */
    private class Client(role: Int, name: String) :
        Dispatcher<MessageType, ResponseStatus>(MessageType::class.java, ResponseStatus::class.java, false) {
        val socket: SocketChannel = connect()
        val notifications = LinkedBlockingQueue<NotificationType>()
        /** each reply's status, with the first string of its body */
        val replies = LinkedBlockingQueue<Pair<ResponseStatus, String?>>()

        init {
            // Incoming messages are read on a daemon thread and handed to dispatch. runCatching
            // swallows the error that the read ends with when the socket closes.
            Connection(socket).also { it.listener = this; thread(isDaemon = true) { runCatching { it.serve(null) } } }
            // The session request goes out first, so the first entry in replies is always the
            // session's status, and each test takes it before any other reply.
            request(MessageType.SESSION, role) { it.writeString(name) }
        }

        /**
         * All replies share one queue in arrival order, so a test takes each reply before it sends
         * the next request. The first string is read inside runCatching, so a reply with no body,
         * or one that does not start with a string, records null.
         */
        fun request(type: MessageType, subtype: Int, body: ((com.garvivel.core.api.Writer2) -> Unit)? = null) =
            send(type, subtype, body, { status, reader -> replies.put(status to runCatching { reader?.readString() }.getOrNull()); true })

        /** waits until each of the notifications has come, in any order */
        fun await(vararg expected: NotificationType) {
            // Each poll waits ten seconds afresh. A notification outside the set is taken and
            // dropped, and a name given twice counts only once.
            val missing = expected.toMutableSet()
            while (missing.isNotEmpty()) missing.remove(assertNotNull(notifications.poll(10, TimeUnit.SECONDS), "missing: $missing"))
        }

        /**
         * The subtype is taken as the NotificationType's ordinal, so the enum's order must match
         * the service's numbering. Messages of any other type get no reply.
         */
        override fun dispatch(type: MessageType, subtype: Int, reader: Reader2?, responder: Responder<ResponseStatus>?) {
            if (type == MessageType.NOTIFICATION) {
                notifications.put(NotificationType.values()[subtype])
                responder?.reply(null)
            }
        }

        companion object {
            /**
             * Makes up to 100 tries a tenth of a second apart, about ten seconds in all, because
             * the service opens its port on start's thread some time after start returns. The
             * return inside runCatching leaves with the first channel that opens.
             */
            fun connect(): SocketChannel {
                repeat(100) {
                    runCatching { return SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)) }
                    Thread.sleep(100)
                }
                throw AssertionError("port 3800 never opened")
            }
        }
    }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing arrived")

    /** starts the service as the Windows service does, or from its main */
    private fun start(main: Boolean = false): LinkedBlockingQueue<Boolean> {
        val ended = LinkedBlockingQueue<Boolean>()
        // The service call blocks until stopped, so it runs on its own thread. true is put only
        // once that call returns. If the call throws, the put is skipped and next() fails after
        // ten seconds.
        thread { if (main) Service.main(arrayOf()) else Service.windowsService(arrayOf("start")); ended.put(true) }
        return ended
    }

    @Test
    fun `a console and an agent are served, and a stop sends the agent its shutdown message`() {
        val ended = start(main = true)
        val console = Client(0, "console")
        assertEquals(ResponseStatus.OK, console.replies.next().first)
        console.request(MessageType.SETUP, 0)
        val (status, body) = console.replies.next()
        assertEquals(ResponseStatus.OK, status)
        assertEquals("garvivel", body)
        console.request(MessageType.SETUP, 99)
        assertEquals(ResponseStatus.NOT_SUPPORTED, console.replies.next().first)

        // a second console of the same name is refused and closed, and the first one asked to reopen
        val again = Client(0, "console")
        assertEquals(ResponseStatus.SESSION_ALREADY_EXIST, again.replies.next().first)
        console.await(NotificationType.LICENSE_STATUS, NotificationType.CONSOLE_REOPEN)
        // the refused client's reader sees the end of the stream and closes its side
        for (i in 1..50) if (again.socket.isOpen) Thread.sleep(100)
        assertFalse(again.socket.isOpen)

        val agent = Client(1, "alice")
        assertEquals(ResponseStatus.OK, agent.replies.next().first)
        Thread.sleep(500)
        Service.windowsService(arrayOf("stop"))
        agent.await(NotificationType.PROXY_CONFIGURATION)
        assertEquals(true, ended.next())
    }

    @Test
    fun `a console logs in, lists the machine and checks its password, and an agent's unlock disables the filtering`() {
        val service = WebService(0, mapOf("parent@example.org" to "secret")).start()
        System.setProperty("garvivel.ws.uri", service.uri.toString())
        val ended = start()
        try {
            val console = Client(0, "console")
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            console.request(MessageType.SETUP, 1) { it.writeString("parent@example.org").writeString("secret").writeLocale(Locale.FRANCE) }
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            console.request(MessageType.SETUP, 7) { it.writeString("parent@example.org").writeString("secret").writeLocale(Locale.FRANCE) }
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            console.request(MessageType.SETUP, 4)
            assertEquals(ResponseStatus.OK to PlatformService.instance.hostName, console.replies.next())
            console.request(MessageType.AUTH, 0) { it.writeString("wrong") }
            assertEquals(ResponseStatus.INVALID_PARAMETER, console.replies.next().first)
            console.request(MessageType.AUTH, 0) { it.writeString("secret") }
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            console.request(MessageType.SETUP, 2)
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            // Each pair is written as user, then profile id. The check reads the running server's
            // own device store to find alice mapped to p1.
            console.request(MessageType.SETUP, 6) { it.writeList(listOf("alice" to "p1")) { w, p -> w.writeString(p.first).writeString(p.second) } }
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            assertEquals("p1", Service.server!!.syncManager.deviceStore.getProfile("alice"))
            console.request(MessageType.SETUP, 8) { it.writeString("alice").writeString(null) }
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            // a child profile created on the account, then the active profile
            console.request(MessageType.SETUP, 5) {
                // Each profile is written as the int 2, its id, its name, a Gender, a null date, a
                // locale and a time zone, in the order the service reads them.
                it.writeList(listOf("kid")) { w, id ->
                    w.writeInt(2).writeString(id).writeString("Léa").writeEnum(Gender.values()[0]).writeLocalDate(null)
                        .writeLocale(Locale.FRANCE).writeTimeZone(TimeZone.getTimeZone("Europe/Paris"))
                }
            }
            assertEquals(ResponseStatus.OK, console.replies.next().first)
            assertTrue(Service.server!!.syncManager.hasProfiles())
            console.request(MessageType.PROFILES, 0)
            assertEquals(ResponseStatus.OK, console.replies.next().first)

            val agent = Client(1, "alice")
            assertEquals(ResponseStatus.OK, agent.replies.next().first)
            // The body is a password, a boolean and a long. As with AUTH, only the account's
            // password is accepted.
            agent.request(MessageType.MANAGEMENT, 0) { it.writeString("wrong").writeBoolean(false).writeLong(0) }
            assertEquals(ResponseStatus.INVALID_PARAMETER, agent.replies.next().first)
            agent.request(MessageType.MANAGEMENT, 0) { it.writeString("secret").writeBoolean(false).writeLong(60_000) }
            assertEquals(ResponseStatus.OK, agent.replies.next().first)
            agent.await(NotificationType.SERVICE_STATE)
            // The state can change after the notification arrives, so it is polled for up to about
            // five seconds.
            val state = Service.server!!.syncManager.getState()
            for (i in 1..50) if (state.value.isEnabled) Thread.sleep(100)
            assertFalse(state.value.isEnabled)
        } finally {
            Service.windowsService(arrayOf("stop"))
            ended.next()
            service.stop()
        }
    }

    @Test
    fun `a denied launch is ended and the agent told, an allowed one runs, a timed one is stopped when its time is up`() {
        val applications = Files.createTempDirectory("applications")
        // XPCService reads the desktop entries of the folder this property names, giving each the
        // id "osx:" plus its Exec program's file name. That is how osx:sleep, osx:tail and osx:cat
        // in the profile below match the processes started later.
        Files.writeString(applications.resolve("sleep.desktop"), "[Desktop Entry]\nName=Sleep\nExec=/usr/bin/sleep\n")
        Files.writeString(applications.resolve("tail.desktop"), "[Desktop Entry]\nName=Tail\nExec=/usr/bin/tail\n")
        Files.writeString(applications.resolve("cat.desktop"), "[Desktop Entry]\nName=Cat\nExec=/usr/bin/cat\n")
        System.setProperty("garvivel.applications.dir", applications.toString())
        val user = PlatformService.instance.sessionUserFlow.value!!
        // what the sync would have stored: a licence, the profile and the user's map to it
        SyncManager(BrandingProvider.getEdition()).apply {
            database.saveLicense(License(LicenseType.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
            runBlocking { profiles.importJson("""{"date": "2026-12-01T10:00:00.000+0000", "profile": {"uid": "kid", "webfilter_mode": "teenager",
                "applications": [{"uid": "osx:sleep", "name": "Sleep", "blocked": true}, {"uid": "osx:tail", "name": "Tail"},
                {"uid": "osx:cat", "name": "Cat", "quotas": [1, 1, 1, 1, 1, 1, 1], "time_ranges_enabled": false}]}}""") }
            deviceStore.saveProfiles(listOf(user to "kid"))
            stop(true)
        }
        val ended = start()
        val agent = Client(1, user)
        assertEquals(ResponseStatus.OK, agent.replies.next().first)
        // the profile filters the web: the agent is given the proxy, which answers on its port
        agent.await(NotificationType.PROXY_CONFIGURATION)
        // The pause gives the proxy time to open. Socket's constructor throws if nothing accepts
        // on 4040, and that fails the test.
        Thread.sleep(1000)
        Socket("127.0.0.1", 4040).close()
        // sleep 30 would end by itself only after 30 seconds, so ending within the 5-second wait
        // below shows that it was ended.
        val denied = ProcessBuilder("/usr/bin/sleep", "30").start()
        val allowed = ProcessBuilder("/usr/bin/tail", "-f", "/dev/null").start()
        // cat with no arguments reads its standard input, a pipe this process holds open, so it
        // keeps running until it is ended.
        val timed = ProcessBuilder("/usr/bin/cat").start()
        try {
            agent.await(NotificationType.APPLICATION_KILLED)
            assertTrue(denied.waitFor(5, TimeUnit.SECONDS))
            assertTrue(allowed.isAlive)
            // a minute a day: stopped when the minute is up, and reported
            assertTrue(timed.waitFor(75, TimeUnit.SECONDS))
            agent.await(NotificationType.APPLICATION_KILLED)
        } finally {
            denied.destroy()
            allowed.destroy()
            timed.destroy()
            System.clearProperty("garvivel.applications.dir")
            Service.windowsService(arrayOf("stop"))
            ended.next()
        }
    }

    @Test
    fun `a stop with no agent connected stops at once, and a silent client is closed`() {
        val ended = start()
        val silent = Client.connect()
        // With an 8-second limit, read throws a timeout if the service keeps the silent connection
        // open. A result of -1 means the service closed it.
        silent.socket().soTimeout = 8_000
        assertEquals(-1, silent.socket().getInputStream().read())
        // The 5-second bound covers both the stop call and the wait for the service to return,
        // with no agent connected.
        val begin = System.nanoTime()
        Service.windowsService(arrayOf("stop"))
        assertEquals(true, ended.next())
        assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(5))
    }
}
