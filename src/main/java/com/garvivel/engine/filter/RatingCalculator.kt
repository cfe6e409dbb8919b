/*
 * Turns a word count into a set of categories: each counted word that has a dictionary definition
 * processes one shared per-category score array, and the categories that reach minScore are kept.
 */
package com.garvivel.engine.filter

import com.garvivel.analyzer.Category
import com.garvivel.analyzer.CategorySet
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.analyzer.dictionary.WordCounter

object RatingCalculator
{
    private const val minScore = 4

    fun computeRating(words: WordCounter, library: DictionaryLibrary, possibleDomain: Int, additionalScore: Int): CategorySet? {
        val definitions = library.definitionMap ?: return null
        val scores = IntArray(Category.COUNT)
        for (word in words.words)
        {
            val definition = definitions[word]
            definition?.process(scores)
        }
        val cats = CategorySet()
        for (cat in Category.values())
            if (scores[cat.ordinal] >= minScore)
                cats.add(cat)
        // Null is returned both when the library has no definition map and when no category
        // reaches 4, so callers cannot tell the two cases apart.
        return if (cats.isEmpty()) null else cats
    }
}
