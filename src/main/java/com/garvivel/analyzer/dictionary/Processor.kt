/*
 * Maps each header key type byte to the loader that reads that kind of file; createReader builds a
 * new loader on every call, so readers are never shared.
 */
package com.garvivel.analyzer.dictionary

import com.garvivel.dictionary.weights.CategoryLoader
import com.garvivel.dictionary.weights.CategoryWeightLoader
import com.garvivel.dictionary.weights.LanguageWeightLoader
import com.garvivel.dictionary.weights.ProbabilityTableLoader

/**
 * The kinds of dictionary file, by the key type byte of their header, with the reader of each.
 */
enum class Processor(val value: Byte, private val reader: () -> SectionReader<*>) {
    LanguageWeights(1, ::LanguageWeightLoader),
    ProbabilityTable(2, ::ProbabilityTableLoader),
    Categories(3, ::CategoryLoader),
    CategoryWeights(4, ::CategoryWeightLoader);

    fun kind(): String = name

    /**
     * The cast is unchecked, so callers must ask for the T their loader yields; a wrong T shows up
     * only where the results are used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> createReader(): SectionReader<T> = reader() as SectionReader<T>
}
