/*
 * Decodes a gzip, deflate or plain HTML body with the matching stream, parses it with Jsoup and
 * keeps the charset, the visible body text, the href values and the PICS labels. The text later
 * feeds a WordCounter, after which clearText can drop it.
 */
package com.garvivel.livemark.parser

import com.garvivel.analyzer.dictionary.WordCounter
import com.garvivel.engine.filter.EncodingType
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import org.jsoup.Jsoup

/**
 * The text of a page to analyse, with its links and PICS labels.
 */
class WebDocument {
    var isJS: Boolean = false
    var encoding: String? = null
    var text: String? = null
    var links: List<String>? = null

    /** the content of the page's PICS-Label meta tags, "" if it has none */
    var pics: String = ""

    /** the words of the text, counted */
    fun createWordContainer(): WordCounter = WordCounter().apply { addWords(text) }

    /** drops the text, which the word container holds from now on */
    fun clearText() {
        text = null
    }

    companion object {
        /**
         * Reads an HTML page from the first [size] bytes, decoded from [encoding], in [charset] (or
         * the one the page declares); its visible text, links and PICS labels.
         */
        @JvmStatic
        fun parse(bytes: ByteArray, size: Int, encoding: EncodingType, charset: String?, flags: Int): WebDocument? {
            // Only the first size bytes are read, so the buffer may be larger than the body.
            val raw: InputStream = ByteArrayInputStream(bytes, 0, size)
            val stream = when (encoding) {
                EncodingType.GZIP -> GZIPInputStream(raw)
                EncodingType.DEFLATE -> InflaterInputStream(raw)
                EncodingType.IDENTITY -> raw
            }
            // With a null charset, Jsoup takes one from the page or falls back to UTF-8; use
            // closes the stream once it is parsed.
            val html = stream.use { Jsoup.parse(it, charset, "") }
            return WebDocument().apply {
                this.encoding = html.charset().name()
                text = html.body()?.text() ?: ""
                // Values are kept as written, relative ones included, since the base URI is empty.
                links = html.select("a[href]").map { it.attr("href") }
                // The regex matches http-equiv values containing pics-label in any case; the
                // contents of several such tags are joined with spaces.
                pics = html.select("meta[http-equiv~=(?i)pics-label]").joinToString(" ") { it.attr("content") }
            }
        }
    }
}
