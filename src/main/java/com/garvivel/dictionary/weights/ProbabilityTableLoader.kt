/*
 * Reads a section that maps each word to cells of a float matrix indexed by category, then by the
 * second byte index. For each word it keeps a callback whose process adds value times count to
 * those cells. skip must run first to create the map, and readValue returns that map, or an empty
 * one if skip never ran.
 */
package com.garvivel.dictionary.weights

import com.garvivel.analyzer.dictionary.SectionReader
import java.io.DataInputStream

class ProbabilityTableLoader : SectionReader<Any> {

    private var entries: MutableMap<String, FloatMatrixCallback>? = null

    override fun skip(wordCount: Int) {
        entries = HashMap(wordCount)
    }

    override fun readChunk(word: String, count: Int, stream: DataInputStream) {
        val entry: FloatMatrixCallback

        // Create a single source fo category relevance
        if (count == 1) {
            val categoryIndex = stream.readByte().toInt()
            val cptIndex = stream.readByte().toInt()
            // Each record is a category byte, an index byte and an Int converted by its numeric
            // value, so 7 becomes 7.0f rather than being read as a bit pattern.
            val categoryValue = stream.readInt().toFloat()

            entry = SingleCategoryCpt(categoryIndex, cptIndex, categoryValue)
        } else {
            val categories = IntArray(count)
            val cpts = IntArray(count)
            val values = FloatArray(count)

            for (i in 0 until count) {
                categories[i] = stream.readByte().toInt()
                cpts[i] = stream.readByte().toInt()
                values[i] = stream.readInt().toFloat()
            }

            entry = ArrayCategoryCpt(categories, cpts, values)
        }

        // A repeated word replaces its earlier entry.
        entries!![word] = entry
    }

    override fun readValue(): Any {
        return entries ?: emptyMap<String, FloatMatrixCallback>()
    }
}

private class ArrayCategoryCpt(private val categories: IntArray, private val cpts: IntArray, private val values: FloatArray) : FloatMatrixCallback {

    /**
     * Insert weights inside a playload
     */
    override fun process(categories: Array<FloatArray>, count: Int) {
        for (i in 0 until this.categories.size) {
            // The parameter shadows the field, which is why the indexes come from this.categories.
            // For example, category 2, index 1, value 3 and count 4 add 12 to categories[2][1].
            categories[this.categories[i]][cpts[i]] += values[i] * count
        }
    }
}

private class SingleCategoryCpt(private val category: Int, private val cpt: Int, private val weight: Float) : FloatMatrixCallback {
    override fun process(categories: Array<FloatArray>, count: Int) {
        categories[category][cpt] += weight * count
    }
}
