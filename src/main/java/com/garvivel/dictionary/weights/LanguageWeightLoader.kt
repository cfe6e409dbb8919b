package com.garvivel.dictionary.weights

import com.garvivel.analyzer.dictionary.SectionReader
import java.io.DataInputStream

/**
 * Load language weighting tables
 */
class LanguageWeightLoader : SectionReader<Any> {

    private var entries: MutableMap<String, FloatArrayCallback>? = null

    /**
     * Must run before readChunk; it presizes the map for wordCount words.
     */
    override fun skip(wordCount: Int) {
        entries = HashMap(wordCount)
    }

    /**
     * A chunk holds count records: one language index byte, then a float stored as its 4 raw bits,
     * read big-endian by DataInputStream. A single record uses SingleLanguageWeight.
     */
    override fun readChunk(word: String, count: Int, stream: DataInputStream) {
        val entry: FloatArrayCallback

        if (count == 1) {
            val language = stream.readByte().toInt()
            val value = Float.fromBits(stream.readInt())

            entry = SingleLanguageWeight(language, value)

        } else {
            val languages = IntArray(count)
            val weights = FloatArray(count)

            for (i in 0 until count) {
                languages[i] = stream.readByte().toInt()
                weights[i] = Float.fromBits(stream.readInt())
            }

            entry = ArrayLanguageWeights(languages, weights)
        }

        // A repeated word replaces its earlier entry.
        entries!![word] = entry
    }

    override fun readValue(): Any {
        return entries ?: emptyMap<String, FloatArrayCallback>()
    }
}

/**
 * Stores the weights of a word for several languages
 */
private class ArrayLanguageWeights(private val indexes: IntArray, private val weights: FloatArray) : FloatArrayCallback {

    /**
     * Insert weights inside a playload
     *
     * @param languages language scores to update
     */
    override fun process(languages: FloatArray, count: Int) {
        // Each weight is scaled by count: weight 0.5 with count 3 adds 1.5 to that language.
        for (i in indexes.indices) {
            languages[indexes[i]] += weights[i] * count
        }
    }
}

/**
 * Stores the weight of a word for a single language
 */
private class SingleLanguageWeight(private val language: Int, private val weight: Float) : FloatArrayCallback {

    /**
     * Insert weights inside a playload
     *
     * @param languages language scores to update
     */
    override fun process(languages: FloatArray, count: Int) {
        languages[language] += weight * count
    }
}
