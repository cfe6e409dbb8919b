/*
 * Reaches a document's verdict through ordered stages, and any stage can stop early: an
 * adult-image check, decoding, a word filter, language coverage and classifier scoring. A
 * verdict's reason names the stage that produced it, while a rejection explains why no verdict was
 * reached.
 */
package com.garvivel.analyzer

import com.google.common.net.MediaType
import com.garvivel.engine.filter.Algorithm
import com.garvivel.engine.filter.CoverageFinder
import com.garvivel.engine.filter.DocumentDecoder
import com.garvivel.engine.filter.LanguageClassifier
import com.garvivel.engine.filter.LanguageProfiler
import com.garvivel.engine.filter.PicsRating
import com.garvivel.engine.filter.RatingCalculator
import com.garvivel.clock.MediaTypes
import com.garvivel.clock.Payload

object Analyzer {

    @JvmStatic
    fun analyze(document: Document, context: AnalysisContext): AnalysisResult {

        // Flags uncompressed images as porn without decoding them, but only when porn is among the
        // checked categories.
        if (context.hasCategory(Category.Porn) && document.isAdultDocument()) {
            return VerdictResult("USC", null, Category.Porn)
        }

        val parsedDocument = DocumentDecoder
                .decode(document.content, 0, document.content.size)
                ?: return RejectedResult("document parsing failed")

        val text = parsedDocument.createWordContainer()
        parsedDocument.clearText()
        val pics = PicsRating(parsedDocument.pics)

        // Fewer than four words is rejected, so a three-word page stops here and a four-word page
        // continues.
        if (text.wordCount < 4) {
            return RejectedResult("not enough words in parsed document to analyze")
        }

        // Any non-null word-filter rating settles the verdict before any language work is done.
        RatingCalculator.computeRating(text, context.library, 0, 0)?.let {
            return VerdictResult("word-filter", it)
        }

        val language = LanguageProfiler.profile(text, context.library)
        val exclusions = CoverageFinder.coverage(text, language, context.library)
        // When none of the covered categories is being checked, the verdict carries only the
        // profiled language.
        if (!context.hasCategories(exclusions)) {
            return VerdictResult("coverage", language)
        }

        val wordmap = LanguageClassifier.analyze(text, language, context.library, 0, text.wordCount)
        // The classifier must also recognise at least four distinct words.
        if (wordmap.uniqueWordCount < 4) {
            return RejectedResult("Not enough recognized words to categorize")
        }

        val weights = LanguageClassifier.scoreLanguages(
                wordmap, exclusions, pics, language, Algorithm.Simple, 25)

        return VerdictResult("analyze", weights)
    }

    /**
     * Null is rejected. Text-like, JSON-like and JavaScript types pass, as do other text types
     * except CSS.
     */
    @JvmStatic
    fun isSupportedType(type: MediaType?): Boolean =
            when {
                type == null -> false
                with(Payload) { type.isTextLike() } -> true
                with(Payload) { type.isJsonLike() } ||
                        with(Payload) { type.isJavascript() } -> true
                with(Payload) { type.isText() } && !type.`is`(MediaTypes.cssType) -> true
                else -> false
            }
}
