/*
 * Reads a section that maps words to category weights. For each word it keeps a callback whose
 * process adds those weights into an Int array indexed by category. skip must come first to create
 * the map, and readValue returns that map, or an empty one if skip never ran.
 */
package com.garvivel.dictionary.weights

import com.garvivel.analyzer.dictionary.SectionReader
import java.io.DataInputStream

class CategoryWeightLoader : SectionReader<Any> {

    private var entries: MutableMap<String, IntArrayCallback>? = null

    override fun skip(wordCount: Int) {
        entries = HashMap(wordCount)
    }

    override fun readChunk(word: String, count: Int, stream: DataInputStream) {
        val entry: IntArrayCallback

        // Create a single source fo category relevance
        if (count == 1) {
            val categoryIndex = stream.readByte().toInt()
            val categoryValue = stream.readByte().toInt()

            entry = SingleCategoryWeight(categoryIndex, categoryValue)
        } else {
            val categories = IntArray(count)
            val weights = IntArray(count)

            for (i in 0 until count) {
                categories[i] = stream.readByte().toInt()
                weights[i] = stream.readByte().toInt()
            }

            entry = ArrayCategoryWeights(categories, weights)
        }

        // A word that is read twice keeps only its last entry.
        entries!![word] = entry
    }

    override fun readValue(): Any {
        return entries ?: emptyMap<String, IntArrayCallback>()
    }
}

/**
 * Stores the weights of a word for several categories
 */
private class ArrayCategoryWeights(private val categoryIndexes: IntArray, private val weights: IntArray) : IntArrayCallback {

    /**
     * Insert weights inside a playload
     */
    override fun process(categories: IntArray) {
        for (i in 0 until categoryIndexes.size) {
            // Indexes must lie inside the array: indexes [1,2] with weights [5,-3] turn [0,0,0]
            // into [0,5,-3].
            categories[categoryIndexes[i]] += weights[i]
        }
    }
}

private class SingleCategoryWeight(private val category: Int, private val weight: Int) : IntArrayCallback {
    override fun process(categories: IntArray) {
        categories[category] += weight
    }
}
