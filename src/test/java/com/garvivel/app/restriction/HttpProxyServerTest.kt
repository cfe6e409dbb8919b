/*
 * Sets up one environment per test class in the companion object. It starts an HTTP server on
 * loopback that serves fixed pages and echoes Accept-Encoding, and a socket that echoes one
 * connection. It also writes the xol lists and builds a SyncManager with two imported profiles,
 * teen and child. HttpProxyServer is then started on a free port. Each test picks a profile and
 * licence through profile(), writes a raw HTTP request to the proxy over a socket, and checks the
 * text of the answer. @AfterTest sets the licence back to EMPTY.
 */
package com.garvivel.app.restriction

import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseType
import com.garvivel.analyzer.dictionary.DictionaryEntry
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.app.profile.BrandingProvider
import com.garvivel.app.profile.SyncManager
import com.garvivel.cache.ListCategory
import com.garvivel.proxy.xol.XolListLoader
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The proxy as ProxyService builds it, in front of a small HTTP server on loopback. The black list
 * holds localhost/casino, the white list localhost/white.
 */
class HttpProxyServerTest {
    companion object {
        private val support = Files.createTempDirectory("support")
        private val context: SyncManager
        private val library: XolListLoader
        /**
         * The port comes from a socket that is opened and closed at once, then used for the proxy
         * started in init.
         */
        private val proxyPort = ServerSocket(0).use { it.localPort }

        private val pages = mapOf(
            "/page" to ("text/html" to "<html><body>Hello</body></html>"),
            "/museum" to ("text/html" to "<html><body>The history of the museum and the school garden, with a recipe for you</body></html>"),
            "/adult" to ("text/html" to "<html><body>free porn and xxx hardcore videos for you</body></html>"),
            "/file" to ("application/octet-stream" to "binary"),
        )
        private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Returns the Accept-Encoding values the proxy forwarded, written as a list. For
            // example, "[gzip, deflate]", or "null" when the header was dropped.
            createContext("/encodings") { exchange ->
                val body = exchange.requestHeaders["Accept-Encoding"].toString()
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            createContext("/") { exchange ->
                val (type, body) = pages[exchange.requestURI.path.removePrefix("/white").removePrefix("/casino")] ?: ("text/plain" to "none")
                exchange.responseHeaders.add("Content-Type", type)
                // The length is counted in characters, which equals the byte count only because
                // every body here is ASCII.
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        private val echo = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).also { server ->
            thread(isDaemon = true) { server.accept().use { it.getInputStream().copyTo(it.getOutputStream(), 1) } }
        }

        init {
            // Set before getEdition, so the xols folder and the data files go into this temporary
            // support folder.
            System.setProperty("garvivel.support.dir", support.toString())
            val edition = BrandingProvider.getEdition()
            val xols = Files.createDirectories(PlatformService.getApplicationSupportDirectory(edition).resolve("xols"))
            // localhost/casino is black-listed with the OnlineGame bit, and localhost/white is
            // white-listed with the Shopping bit.
            Files.writeString(xols.resolve("black.xol"), "%x localhost/casino\n".format(1 shl ListCategory.OnlineGame.ordinal))
            Files.writeString(xols.resolve("white.xol"), "%x localhost/white\n".format(1 shl ListCategory.Shopping.ordinal))
            context = SyncManager(edition)
            library = XolListLoader(edition).apply { load(File("dict"), DictionaryEntry.createWrapper("test")) }
            runBlocking {
                // teen uses the teenager web filter with download filtering, and child uses the
                // child filter.
                context.profiles.importProfiles("""[
                    {"date": "2026-12-01T10:00:00.000+0000", "profile": {"uid": "teen", "webfilter_mode": "teenager", "download_filter": true}},
                    {"date": "2026-12-01T10:00:00.000+0000", "profile": {"uid": "child", "webfilter_mode": "child"}}]""")
            }
            // Waits until the proxy has finished starting, so the first test can connect.
            HttpProxyServer("127.0.0.1", proxyPort, context, library).start().syncUninterruptibly()
        }

        private val webPort get() = web.address.port
    }

    /** a request through the proxy, with the status line, headers and body of the answer */
    private fun send(request: String, body: Boolean = true): String = Socket("127.0.0.1", proxyPort).use { socket ->
        socket.soTimeout = 10_000
        socket.getOutputStream().write(request.toByteArray())
        // With body false, only the status line is read, for replies that are not followed by a
        // closed stream.
        if (!body) return socket.getInputStream().bufferedReader().readLine()
        // readBytes reads until the proxy closes the connection, which the Connection: close
        // header in get asks for.
        socket.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    private fun get(path: String, host: String = "localhost:$webPort") =
        send("GET http://$host$path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n")

    private fun profile(id: String, licensed: Boolean = true) {
        // License.EMPTY leaves requests unfiltered, as the last test shows.
        context.database.saveLicense(if (licensed) License(LicenseType.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false) else License.EMPTY)
        context.deviceStore.saveProfiles(listOf(PlatformService.instance.sessionUserFlow.value!! to id))
    }

    @AfterTest
    fun unlicensed() = context.database.saveLicense(License.EMPTY)

    @Test
    fun `an allowed page passes unchanged, a black-listed one gets the filtered page`() {
        profile("teen")
        // The blank line followed by the exact body shows the page passed through unchanged.
        assertTrue(get("/page").endsWith("\r\n\r\n<html><body>Hello</body></html>"))
        assertContains(get("/casino/page"), "This page is blocked")
    }

    @Test
    fun `an analysed page is asked only in the encodings the analyser reads`() {
        profile("teen")
        val host = "localhost:$webPort"
        // The client offers br as well, but the proxy forwards only the encodings the analyser can
        // decode.
        val answer = send("GET http://$host/encodings HTTP/1.1\r\nHost: $host\r\nAccept-Encoding: gzip, deflate, br\r\nConnection: close\r\n\r\n")
        assertTrue(answer.endsWith("\r\n\r\n[gzip, deflate]"), answer)
    }

    @Test
    fun `in Child mode only the white list passes`() {
        profile("child")
        // In child mode a page off the white list is replaced by an explanation page.
        assertContains(get("/page"), "not on the list of allowed sites")
        assertContains(get("/white/page"), "Hello")
    }

    @Test
    fun `a blocked download and an adult page are replaced, a harmless page passes`() {
        profile("teen")
        assertContains(get("/file"), "This download is blocked")
        val adult = get("/adult")
        assertContains(adult, "This page is blocked")
        // The replacement page for a blocked adult page also asks for the connection to be closed.
        assertContains(adult, "Connection: close", ignoreCase = true)
        assertContains(get("/museum"), "The history of the museum")
    }

    @Test
    fun `a CONNECT opens a tunnel to an allowed host and is refused for a blocked one`() {
        profile("child")
        // In child mode the echo host is not white-listed, so the tunnel is refused before the
        // echo socket's single connection is used.
        assertEquals("HTTP/1.1 403 Forbidden", send("CONNECT localhost:${echo.localPort} HTTP/1.1\r\n\r\n", body = false))
        profile("teen")
        Socket("127.0.0.1", proxyPort).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write("CONNECT localhost:${echo.localPort} HTTP/1.1\r\nHost: localhost:${echo.localPort}\r\n\r\n".toByteArray())
            val input = socket.getInputStream()
            val head = StringBuilder()
            // Reads one byte at a time up to the blank line, so no byte from the tunnel is
            // consumed as part of the header.
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
            assertContains(head, " 200 ")
            socket.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(input.readNBytes(4)))
        }
    }

    @Test
    fun `an unreachable host, a bad URI and the proxy's own images`() {
        profile("teen")
        // The port was just freed, so connecting to it fails and the proxy answers 502.
        val closed = ServerSocket(0).use { it.localPort }
        val unreachable = get("/", "localhost:$closed")
        assertContains(unreachable, " 502 ")
        assertContains(unreachable, "The site cannot be reached")
        // A Host value containing a space is not a valid URI, so the proxy answers 400.
        assertContains(send("GET /page HTTP/1.1\r\nHost: a b\r\n\r\n", body = false), " 400 ")
        // The proxy answers this host's image path itself, with an image/png type.
        assertContains(get("/images/blocked.png", "resources.acme.example"), "Content-Type: image/png", ignoreCase = true)
    }

    @Test
    fun `without a passing licence requests pass unfiltered`() {
        profile("teen", licensed = false)
        // Without a licence, the black-listed path reaches the server and returns its page.
        assertContains(get("/casino/page"), "Hello")
    }
}
