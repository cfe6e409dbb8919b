/*
 * toString renders index 3 with confidence 0.8 as 3 (0.8).
 */
package com.garvivel.data.model

/**
 * A language of a page by its index, with how sure the guess is.
 */
class LanguageData(val index: Int, val confidence: Float) {
    override fun toString(): String = "$index ($confidence)"
}
