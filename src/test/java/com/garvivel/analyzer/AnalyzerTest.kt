/*
 * Tests the content analyser end to end. It covers dictionary loading from the dict folder, page
 * verdicts that give a category and language or reject text that is too short, the 2257 notice
 * check, decoding of compressed bodies and charsets, the supported media types, xol URL lists and
 * their update over HTTP, and a webroot resource lookup. The html helper wraps a body in a
 * Document, and verdict runs Analyzer.analyze on it with the shared dictionary library and a set
 * of categories. The library is loaded once in the companion object and shared by every test.
 */
package com.garvivel.analyzer

import com.garvivel.analyzer.dictionary.DictionaryEntry
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.cache.ListType
import com.garvivel.cache.ListCategory
import com.garvivel.engine.filter.DocumentDecoder
import com.garvivel.engine.filter.EncodingType
import com.garvivel.engine.filter.ResponseContent
import com.garvivel.engine.filter.Usc2257Check
import com.garvivel.resources.FileMapBundle
import com.google.common.net.MediaType
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AnalyzerTest {
    companion object {
        /** the dictionaries the build copies from src/main/dist into the working folder */
        private val library = DictionaryLibrary().apply { load(File("dict"), DictionaryEntry.createWrapper("test")) }
    }

    /**
     * Passing bytes replaces the whole content, so body is then ignored, and the declared length
     * is always bytes.size.
     */
    private fun html(body: String, encoding: EncodingType = EncodingType.IDENTITY, bytes: ByteArray = "<html><body>$body</body></html>".toByteArray()) =
        Document(ResponseContent(MediaType.HTML_UTF_8, encoding, bytes, bytes.size), URI("http://site.example/"))

    /**
     * By default every test uses the categories from loadDefaults. The 2257 test passes a set
     * holding only Porn.
     */
    private fun verdict(body: String, categories: CategorySet = CategorySet().apply { loadDefaults() }) =
        Analyzer.analyze(html(body), AnalysisContext(library, categories))

    @Test
    fun `the dictionaries load with their languages and categories`() {
        // Index 0 is the language of the English pages below and index 1 that of the French page.
        assertEquals(2, library.languageCount)
        assertNotNull(library.definitionMap?.get("porn"))
        assertTrue(library.getEntryMetadata(0)!!.findCategories("casino")!!.contains(Category.Casino))
        assertNotNull(library.getEntryWordLists(1)!!["musée"])
    }

    @Test
    fun `a page gets its language and category, an adult page is found, a short one is rejected`() {
        // assertIs returns its argument already cast, so the fields of VerdictResult can be read
        // directly.
        val casino = assertIs<VerdictResult>(verdict("Welcome to our online casino: play poker, roulette and blackjack, win the jackpot with betting"))
        assertTrue(casino.value.categories.contains(Category.Casino))
        assertEquals(0, casino.value.languages!!.primary!!.index)
        assertFalse(casino.value.category().isAllowed())

        val french = assertIs<VerdictResult>(verdict("Bienvenue sur notre casino: jouer au poker et à la roulette pour gagner le jackpot"))
        assertEquals(1, french.value.languages!!.primary!!.index)

        val adult = assertIs<VerdictResult>(verdict("free porn and xxx hardcore videos for you"))
        // reason names the check that decided. Here it is the word filter, while the 2257 test
        // below expects "USC".
        assertEquals("word-filter", adult.reason)
        assertTrue(adult.value.categories.contains(Category.Porn))

        val museum = assertIs<VerdictResult>(verdict("The history of the museum and the school garden, with a recipe for you"))
        assertTrue(museum.value.category().isAllowed())

        // Two words are too little text for a verdict, so the analyser returns RejectedResult
        // instead of guessing a category.
        assertIs<RejectedResult>(verdict("casino poker"))
    }

    @Test
    fun `an adult notice is found anywhere in a page`() {
        // The notice comes after 300 spaces, so the check must scan the whole range, not only the
        // start of the page.
        val notice = " ".repeat(300) + "Records required by 18 U.S.C. 2257 Record-Keeping Requirements Compliance Statement"
        val bytes = notice.toByteArray()
        assertTrue(Usc2257Check.hasRecord2257(bytes, 0, bytes.size))
        // A short notice at the very start, padded to 40 bytes, is found as well.
        val first = "Notice 2257".padEnd(40).toByteArray()
        assertTrue(Usc2257Check.hasRecord2257(first, 0, first.size))
        // The page bytes are the bare notice, and only Porn is enabled, yet the result gives "USC"
        // as its reason.
        val result = Analyzer.analyze(html("", bytes = bytes), AnalysisContext(library, CategorySet(Category.Porn)))
        assertEquals("USC", result.reason)
    }

    @Test
    fun `compressed bodies are decoded and the supported types recognised`() {
        val text = "<html><body>Welcome to our online casino</body></html>"
        // use closes the GZIP stream, which writes its trailer before toByteArray reads the
        // finished bytes.
        val gzip = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(text.toByteArray()) } }.toByteArray()
        val deflate = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(text.toByteArray()) } }.toByteArray()
        for ((encoding, bytes) in listOf(EncodingType.GZIP to gzip, EncodingType.DEFLATE to deflate)) {
            val document = DocumentDecoder.decode(html("", encoding, bytes).content, 0, bytes.size)
            // The word set holds lowercased words with the HTML tags removed.
            assertEquals(setOf("welcome", "to", "our", "online", "casino"), document!!.createWordContainer().words)
        }
        // a reused buffer longer than the body: only the body's bytes are read
        val buffer = "<p>casino</p>".toByteArray().copyOf(64).also { "<p>poker</p>!!!!!!!!!!!!!".toByteArray().copyInto(it, 13) }
        val plain = DocumentDecoder.decode(ResponseContent(MediaType.HTML_UTF_8, EncodingType.IDENTITY, buffer, 13), 0, 13)
        assertEquals(setOf("casino"), plain!!.createWordContainer().words)
        // an unsupported charset is skipped, and inflated text is read in the declared one
        val unknown = DocumentDecoder.decode(ResponseContent(MediaType.parse("text/html; charset=x-unknown"), EncodingType.IDENTITY, buffer, 13), 0, 13)
        assertEquals(setOf("casino"), unknown!!.createWordContainer().words)
        // In ISO-8859-1, é is a single byte, so reading the inflated bytes as UTF-8 would not give
        // back "le musée".
        val latin = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write("le musée".toByteArray(Charsets.ISO_8859_1)) } }.toByteArray()
        val inflated = DocumentDecoder.decode(ResponseContent(MediaType.parse("text/plain; charset=ISO-8859-1"), EncodingType.GZIP, latin, latin.size), 0, latin.size)
        assertEquals("le musée", inflated!!.text)

        assertTrue(Analyzer.isSupportedType(MediaType.HTML_UTF_8))
        assertTrue(Analyzer.isSupportedType(MediaType.JSON_UTF_8))
        assertTrue(Analyzer.isSupportedType(MediaType.PLAIN_TEXT_UTF_8))
        assertFalse(Analyzer.isSupportedType(MediaType.CSS_UTF_8))
        assertFalse(Analyzer.isSupportedType(MediaType.PNG))
    }

    @Test
    fun `URL lists answer a category, allowed or not listed, and an update replaces the list`() {
        val dir = Files.createTempDirectory("xols")
        // The mask has one bit set, at OnlineGame's ordinal. %x writes it in hex as the first
        // field of the line, followed by the host and path.
        val casinoBit = 1 shl ListCategory.OnlineGame.ordinal
        Files.writeString(dir.resolve("black.xol"), "%x casino.example\n".format(casinoBit))
        Files.writeString(dir.resolve("white.xol"), "0 school.example/lessons\n")
        val black = EngineFactory.createEngine(dir.resolve("black.xol"), ListType.Black)
        val white = EngineFactory.createEngine(dir.resolve("white.xol"), ListType.White)
        // isValid shows both files parsed before they are matched against.
        assertTrue(black.isValid && white.isValid)
        assertTrue(black.matchUrl("www.casino.example/poker")!!.contains(ListCategory.OnlineGame))
        assertNotNull(white.matchUrl("school.example/lessons/1"))
        // A sibling path of the listed one is not on the white list, so the result is null.
        assertNull(white.matchUrl("school.example/other"))

        // no update address: nothing to update, and the file is not left locked
        assertNull(black.createUpdater().start().get())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/lists") { exchange ->
            val reply = "%x games.example\n".format(casinoBit).toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        // The updater reads its address from this property. The finally block clears it so other
        // tests run without an address.
        System.setProperty("garvivel.xol.update.uri", "http://127.0.0.1:${server.address.port}/lists")
        try {
            assertEquals(true, black.createUpdater().start().get())
            // After the update the old entry no longer matches, so the downloaded list replaces
            // the file instead of adding to it.
            assertNull(black.matchUrl("casino.example/"))
            assertTrue(black.matchUrl("games.example/")!!.contains(ListCategory.OnlineGame))
        } finally {
            System.clearProperty("garvivel.xol.update.uri")
            server.stop(0)
        }
    }

    @Test
    fun `an image of the webroot file map is found by its path`() {
        val url = FileMapBundle.loadBundle("webroot").getObject("blocked.png") as URL
        // 0x89 is the first byte of the PNG signature, which shows the URL led to the image
        // itself.
        assertEquals(0x89.toByte(), url.readBytes()[0])
    }
}
