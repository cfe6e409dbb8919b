/*
 * A verdict holding category weights, built from given weights, from a category set, or from a
 * language plus optional categories.
 */
package com.garvivel.analyzer

import com.garvivel.app.exclusions.CategoryWeights
import com.garvivel.data.model.LanguageResult

class VerdictResult : AnalysisResult {
    val value: CategoryWeights
    constructor(reason: String, value: CategoryWeights) : super(reason) {
        this.value = value
    }
    constructor(reason: String, categories: CategorySet) : super(reason) {
        this.value = CategoryWeights(categories)
    }
    /**
     * With no categories passed, the weights hold an empty set.
     */
    constructor(reason: String, language: LanguageResult?, vararg categories: Category) : super(reason) {
        this.value = CategoryWeights(CategorySet(*categories), language)
    }
}
