/*
 * Reads a section that maps each word to its categories, one byte ordinal per category, into a
 * LicenseStatus sized by skip.
 */
package com.garvivel.dictionary.weights

import com.garvivel.account.login.LicenseStatus
import com.garvivel.analyzer.OrdinalLookup
import com.garvivel.analyzer.dictionary.SectionReader
import java.io.DataInputStream
import java.io.IOException

class CategoryLoader : SectionReader<Any> {

    private var categories: LicenseStatus? = null

    override fun skip(wordCount: Int) {
        // skip must run before readChunk, or the !! below throws.
        categories = LicenseStatus(wordCount)
    }

    override fun readChunk(word: String, count: Int, stream: DataInputStream) {
        for (i in 0 until count) {
            val index = stream.readByte().toInt()

            // A null lookup for the signed byte stops the read with IOException.
            val category = OrdinalLookup.fromOrdinal(index) ?: throw IOException("invalid categpry: $index")
            categories!!.addWordCategory(word, category)
        }
    }

    override fun readValue(): Any {
        return categories ?: LicenseStatus()
    }
}
