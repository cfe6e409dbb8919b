/*
 * Holds the dictionary library and the categories to check, and answers whether one category, or
 * any of several, is among them.
 */
package com.garvivel.analyzer

import com.garvivel.analyzer.dictionary.DictionaryLibrary

class AnalysisContext(library: DictionaryLibrary, categories: CategorySet) {
    val library = library
    private val minWords = 4
    private val categories = categories

    fun hasCategory(category: Category) = categories.contains(category)
    fun hasCategories(categories: CategorySet) = this.categories.containsAny(categories)
}
