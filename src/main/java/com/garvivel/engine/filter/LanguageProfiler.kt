/*
 * Scores every language by passing each dictionary word, capped at three occurrences, through the
 * library's source map. It then keeps the two highest scores. The primary confidence is the best
 * score's share of the total. A secondary language is reported only when its score is more than
 * 80% of the best.
 */
package com.garvivel.engine.filter

import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.analyzer.dictionary.WordCounter
import com.garvivel.data.model.LanguageResult
import com.garvivel.data.model.LanguageData

object LanguageProfiler {
	private const val MAX_OCCURENCES = 3
	/**
	 * Identify the primary and secondary language of the text
	 */
	@JvmStatic
	fun profile(words: WordCounter, library: DictionaryLibrary): LanguageResult {
		// Profiling cannot proceed without the source map, so it throws instead of guessing.
		val sourceMap = library.sourceMap ?: throw IllegalStateException("Could not retrieve language dictionary from library")
		val langFeatures = FloatArray(library.languageCount)
		for ((word, freq) in words) {
			sourceMap[word]?.process(langFeatures, Math.min(MAX_OCCURENCES, freq.count))
		}
		var bestLang: Int? = null
		var secondLang: Int? = null
		var bestValue = 0f
		var secondValue = 0f
		var total = 0f
		for (i in 0 until langFeatures.size) {
			// The comparison is strict, so ties keep the lower index, and all-zero scores leave
			// both results null.
			if (langFeatures[i] > bestValue) {
				secondValue = bestValue
				secondLang = bestLang
				bestLang = i
				bestValue = langFeatures[i]
			} else if (langFeatures[i] > secondValue) {
				secondValue = langFeatures[i]
				secondLang = i
			}
			total += langFeatures[i]
		}
		var primaryMatch: LanguageData? = null
		var secondaryMatch: LanguageData? = null
		if (bestLang != null) {
			assert(total > 0f)
			primaryMatch = LanguageData(bestLang, langFeatures[bestLang] / total)
			// Example: a best score of 5 and a second of 4.5 give a ratio of 0.9, so the second
			// language is reported; a second of 4 gives exactly 0.8 and is dropped.
			if (secondLang != null && langFeatures[secondLang] != 0.0f && langFeatures[secondLang] / langFeatures[bestLang] > 0.8) {
				secondaryMatch = LanguageData(secondLang, langFeatures[secondLang] / total)
			}
		}
		return LanguageResult(primaryMatch, secondaryMatch)
	}
}
