/*
 * Lists the weighting strategies by name; they carry no data or behaviour of their own.
 */
package com.garvivel.engine.filter

/**
 * How LanguageClassifier.scoreLanguages weighs a category's four feature slots.
 */
enum class Algorithm {
    Simple,
    MAX_FAVOR_BAD,
    MAX
}
