/*
 * Turns word counts into per-category evidence and then into signed category weights. analyze
 * feeds each dictionary hit, capped in count, into one four-slot float vector per category, using
 * the primary language's word lists and the fallback language's if present. scoreLanguages then
 * visits only the categories in the coverage set. It mixes the linguistic ratio with a word-count
 * factor, an optional image level and the primary language confidence. It stores a positive weight
 * for an enabled category and a negated one otherwise.
 */
package com.garvivel.engine.filter

import com.garvivel.analyzer.Category
import com.garvivel.analyzer.CategorySet
import com.garvivel.analyzer.dictionary.DictionaryLibrary
import com.garvivel.analyzer.dictionary.WordCounter
import com.garvivel.app.exclusions.CategoryWeights
import com.garvivel.data.model.LanguageResult
import kotlin.math.ln
import kotlin.math.max

object LanguageClassifier {
	/**
	 * Word count at which lengthPenalty reaches its maximum of 1.
	 */
	private const val MAX_WORDS = 50
	/**
	 * A word seen 10 times contributes only 4 occurrences.
	 */
	private const val MAX_OCCURENCES = 4

	/**
	 * Extract per-category feature vectors from a word map using the primary and fallback language dictionaries
	 */
	@JvmStatic
	@Suppress("SameParameterValue")
	fun analyze(words: WordCounter, languages: LanguageResult, library: DictionaryLibrary, start: Int, end: Int): TextFeatures {
		assert(MAX_OCCURENCES > 0)
		var wordCount = 0
		var uniqueCount = 0
		val featureVectors = Array(Category.size) { FloatArray(4) }
		// With no primary language, index 0 is used, and the !! throws if the library has no word
		// lists for that index.
		val primaryMap = library.getEntryWordLists(languages.primary?.index ?: 0)!!
		val fallbackMap = languages.fallback?.let { library.getEntryWordLists(it.index) }
		// A word found in both dictionaries is counted twice, in wordCount and in uniqueCount.
		for ((word, freq) in words) {
			val occurences = Math.min(MAX_OCCURENCES, freq.count)
			primaryMap[word]?.let {
				uniqueCount++
				wordCount += occurences
				it.process(featureVectors, occurences)
			}
			fallbackMap?.get(word)?.let {
				uniqueCount++
				wordCount += occurences
				it.process(featureVectors, occurences)
			}
		}
		return TextFeatures(wordCount, uniqueCount, featureVectors)
	}

	@JvmStatic
	fun scoreLanguages(categories: TextFeatures, coverage: CategorySet,
					   imageFeatures: PicsRating?, languages: LanguageResult, algorithm: Algorithm, imageThreshold: Int): CategoryWeights {
		val weights = CategoryWeights(languages = languages)
		val primary = languages.primary
		for (c in Category.values()) {
			if (!coverage.contains(c)) continue
			var weight = 0f
			var isEnabled = false

			// Weigh both linguistic evidence and image level if present
			val features = categories.weights[c.ordinal]
			// An all-zero vector means no word evidence, so only an image level of at least 0.25
			// enables the category; otherwise the weight stays 0 and is stored as -0f.
			if (features[0] == 0f && features[1] == 0f && features[2] == 0f && features[3] == 0f) {
				var imageLevel = -1f
				if (imageFeatures != null) {
					imageLevel = imageFeatures.getLevel(c)
					isEnabled = imageLevel >= 0.25f
					if (isEnabled) weight = imageLevel
				}

			} else {
				// Determine degree of match
				val factors = floatArrayOf(1f, 1f, 1f, 1f)
				// The algorithm argument is not used: the simple ratio is always applied
				val selectedAlgorithm = Algorithm.Simple
				val match: Threshold = when (selectedAlgorithm) {
					Algorithm.Simple -> {
						val first = (features[0] * factors[0]) + (features[1] * factors[1])
						val second = (features[2] * factors[2]) + (features[3] * factors[3])
						// The share of evidence in the first two slots; for example, features [2,
						// 1, 3, 1] give 3 / 7 ≈ 0.43, which exceeds 0.36, so the category is
						// enabled.
						val result = first / (first + second)
						if (result > 0.36f) isEnabled = true
						Threshold(isEnabled, result)
					}

					Algorithm.MAX_FAVOR_BAD -> {
						factors[0] = 0.5f
						factors[1] = 0.5f
						pickBestCategory(features, factors)
					}

					Algorithm.MAX -> {
						pickBestCategory(features, factors)
					}
				}
				weight = match.weight
				isEnabled = match.isEnabled
				var imageLevel = -1f

				if (imageFeatures != null) {
					imageLevel = imageFeatures.getLevel(c)
				}
				// Example: a ratio of 0.43, a length factor of 1, an image level of 0.5 and a
				// confidence of 0.6 average to 2.53 / 4 ≈ 0.63.
				if (imageLevel >= 0.25f) {
					if (isEnabled) {
						if (primary != null && primary.confidence > 0.25f) {
							weight = (weight + lengthPenalty(categories) + imageLevel + primary.confidence) / 4f
						} else {
							weight = (weight + lengthPenalty(categories) + imageLevel) / 3f
						}
					} else {
						// Strong image evidence alone enables the category and replaces the
						// linguistic ratio.
						weight = imageLevel
						isEnabled = true
					}
				} else {
					if (primary != null && primary.confidence > 0.25f) {
						weight = (weight + lengthPenalty(categories) + primary.confidence) / 3f
					} else {
						weight = (weight + lengthPenalty(categories)) / 2f
					}
				}
			}
			// The sign of the stored weight records the decision, and its magnitude keeps the
			// score.
			if (isEnabled) {
				weights.setWeight(c, weight)
			} else {
				weights.setWeight(c, -weight)
			}
		}
		return weights
	}

	private fun pickBestCategory(features: FloatArray, factors: FloatArray): Threshold {
		var bestCategory = 0
		var bestScore = 0f
		var totalScore = 0f
		for (category in 0..3) {
			val score = features[category] * factors[category]
			if (score > bestScore) {
				bestCategory = category
				bestScore = score
			}
			totalScore += score
		}
		// Only the first two feature slots count as a match
		return Threshold(bestCategory < 2, bestScore / totalScore)
	}

	private val logFifty = ln((MAX_WORDS).toDouble())
	private val logThree = ln(3.0)
	/**
	 * ln 50 / ln 3 − 1 ≈ 2.56, which normalizes the length factor into the range 0..1.
	 */
	private val logRatioMinusOne = logFifty / logThree - 1.0

	private fun lengthPenalty(features: TextFeatures): Float {
		// Example: 9 words give ln 9 / ln 3 − 1 = 1, and 1 / 2.56 ≈ 0.39; fewer than 3 words,
		// including 0 (where ln gives −Infinity), are clamped to 0.
		val logWords = if (features.wordCount >= MAX_WORDS) logFifty else ln(features.wordCount.toDouble())
		val logRatio = logWords / logThree - 1.0
		val penalty = max(logRatio, 0.0)
		return (penalty / logRatioMinusOne).toFloat()
	}
}
