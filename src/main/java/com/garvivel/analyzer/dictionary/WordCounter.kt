/*
 * Tallies lowercased words from text in a HashMap from word to a mutable WordCount, skipping short
 * and filtered words. addWords passes each kept word to addWordCount with a count of one. words,
 * wordCount and iterator all read that same map, so they show every later addition.
 */
package com.garvivel.analyzer.dictionary

import com.garvivel.clock.Encodings
import java.util.Locale

/**
 * Stores words with count
 */
class WordCounter : Iterable<Map.Entry<String, WordCount>> {

    private val wordCounts = HashMap<String, WordCount>()

    /**
     * This is a live key-set view of the map, not a copy.
     */
    val words: Set<String>
        get() = wordCounts.keys

    val wordCount: Int
        get() = this.wordCounts.size

    override fun toString(): String {
        val sb = StringBuilder()
        // super.toString() gives Any's class-and-hash text, so the result shows the object's
        // identity followed by the number of distinct words.
        sb.append(super.toString())
                .append(" { ")
                .append(wordCounts.size)
                .append(" words }")

        return sb.toString()
    }

    override fun iterator(): Iterator<Map.Entry<String, WordCount>> {
        return wordCounts.entries.iterator()
    }

    @JvmOverloads
    fun addWords(input: String?, filter: Set<String>? = null, minWordLength: Int = 0) {
        if (input != null) {
            for (rawWord in Encodings.wordIterator(input)) {
                // Lowercasing uses the default locale, so results can differ between systems, and
                // the filter must hold lowercase words to match.
                val word = rawWord.lowercase(Locale.getDefault())

                // The length test is strict: minWordLength 0 keeps any non-empty word, while 3
                // keeps "four" but drops "the".
                if (word.length > minWordLength && (filter == null || !filter.contains(word))) {
                    addWordCount(word, 1)
                }
            }
        }
    }

    private fun addWordCount(word: String, count: Int) {
        // The subject is the constant ConflictPolicy.Add, so only the Add branch runs. An existing
        // entry grows by count, and a new word starts at count.
        when(ConflictPolicy.Add) {
            ConflictPolicy.IfNotExists,
            ConflictPolicy.ReplaceOnlyIfExists,
            ConflictPolicy.Replace -> {
                require(count > 0) { "count must be a positive integer" }

                val entry = wordCounts[word]
                if (entry != null) {
                    when(ConflictPolicy.Add) {
                        ConflictPolicy.Replace -> entry.count = count
                        ConflictPolicy.IfNotExists -> entry.count
                        ConflictPolicy.ReplaceOnlyIfExists -> throw IllegalArgumentException("word '$word' already present in this container")
                        ConflictPolicy.Add,
                        ConflictPolicy.Concat -> throw IllegalArgumentException("Hint not supported for this operation: ${ConflictPolicy.Add}")
                    }
                } else {
                    wordCounts[word] = WordCount(count)
                }
            }
            ConflictPolicy.Add -> {
                require(count > 0) { "count must be a positive integer" }

                val entry = wordCounts[word]
                if (entry != null) {
                    entry.addCount(count)
                } else {
                    wordCounts[word] = WordCount(count)
                }
            }
            else -> throw IllegalArgumentException("Hint not supported for this operation: ${ConflictPolicy.Add}")
        }
    }
}
