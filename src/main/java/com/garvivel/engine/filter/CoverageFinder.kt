package com.garvivel.engine.filter

import com.garvivel.analyzer.CategorySet
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.analyzer.dictionary.WordCounter
import com.garvivel.data.model.LanguageResult

/**
 * This object is responsible for determining the language-dependent coverage of a document.
 * That is, determine which categories exist in the document for the given language.
 */
object CoverageFinder {
	/**
	 * Find the coverage of a document by comparing its words with the words contained in the dictionary
	 * for the given language.
	 *
	 * @param words the list of words
	 * @param languages the result of the language profiler
	 * @param library the dictionary library
	 * @return a [CategorySet] representing the coverage of the document for the given language
	 */
	@JvmStatic
	fun coverage(words: WordCounter, languages: LanguageResult, library: DictionaryLibrary): CategorySet {
		// Only the primary language is consulted, with index 0 when none was found. With no
		// metadata for it, the result is empty.
		val metadata = library.getEntryMetadata(languages.primary?.index ?: 0)
		val result = CategorySet()
		if (metadata != null) {
			for (word in words.words) {
				metadata.findCategories(word)?.let {
					// Categories accumulate across words, so the result is the union over all
					// matched words.
					result.addAll(it)
				}
			}
		}
		return result
	}
}
