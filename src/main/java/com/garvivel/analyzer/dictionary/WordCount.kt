/*
 * A mutable count whose natural order is descending: comparing 5 with 3 gives -2, so larger counts
 * sort first.
 */
package com.garvivel.analyzer.dictionary

class WordCount(var count: Int) : Comparable<WordCount> {

    fun addCount(count: Int): Int {
        this.count += count
        return this.count
    }

    override fun toString() = count.toString()

    override fun compareTo(other: WordCount): Int {
        return other.count - count
    }
}
