package com.garvivel.app.exclusions

import com.garvivel.analyzer.Category
import com.garvivel.analyzer.CategorySet
import com.garvivel.data.model.LanguageResult
import java.util.EnumMap
import kotlin.math.abs

/**
 * Weights are stored as magnitudes. Only a strictly positive weight adds its category, so zero
 * and negative weights never do.
 */
open class CategoryWeights(open val categories: CategorySet = CategorySet(), @JvmField val languages: LanguageResult? = null) {
    private val weights = EnumMap<Category, Float>(Category::class.java)

    /** The categories given a positive weight. */
    fun category(): CategorySet = categories

    open fun setWeight(category: Category, weight: Float) {
        weights[category] = abs(weight)
        if (weight>0) {
            categories.add(category)
        }
    }
}
