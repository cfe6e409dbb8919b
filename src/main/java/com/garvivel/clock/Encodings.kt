/*
 * Holds charset constants, all UTF-8, and two text helpers. wordIterator returns a finished list,
 * not a lazy view, built with the default locale's word BreakIterator.
 */
package com.garvivel.clock

import java.nio.charset.Charset

object Encodings {
    /** the charset of the service's own text files and resources */
    @JvmField
    val DEFAULT: Charset = Charsets.UTF_8

    /** the charset of the product name whose checksum keys a dictionary */
    @JvmField
    val charset: Charset = Charsets.UTF_8

    /** the charset of dictionary keys that are not UTF-16 */
    @JvmField
    val defaultCharset: Charset = Charsets.UTF_8

    @JvmField
    val UTF_8: Charset = Charsets.UTF_8

    /** null or empty */
    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()

    @JvmStatic
    fun isNullOrEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()

    /** the words of a text: its runs of letters and digits */
    @JvmStatic
    fun wordIterator(text: String): Iterable<String> {
        val words = ArrayList<String>()
        val boundaries = java.text.BreakIterator.getWordInstance()
        boundaries.setText(text)
        var start = boundaries.first()
        var end = boundaries.next()
        while (end != java.text.BreakIterator.DONE) {
            val word = text.substring(start, end)
            // BreakIterator also yields runs of spaces and punctuation; this keeps only segments
            // with a letter or digit, so "Hi, you" gives Hi and you.
            if (word.any { it.isLetterOrDigit() }) words.add(word)
            start = end
            end = boundaries.next()
        }
        return words
    }

    /**
     * Percent-encodes what java.net.URI rejects in a request URI (space, controls, `"<>\^`{|}`
     * and non-ASCII, as UTF-8 bytes), and keeps what is already encoded.
     */
    @JvmStatic
    fun escapeUri(uri: String): String {
        val out = StringBuilder(uri.length)
        // Working on UTF-8 bytes escapes each byte of a non-ASCII character, so é becomes %C3%A9.
        for (b in uri.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255; without it, 0xC3 would be -61.
            val c = b.toInt() and 0xff
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c.toChar()) >= 0) {
                // The high nibble comes first, then the low one: a space, 0x20, becomes %20.
                out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
            } else {
                out.append(c.toChar())
            }
        }
        return out.toString()
    }
}
