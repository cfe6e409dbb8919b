/*
 * Just five policy names; no behaviour is attached to them here.
 */
package com.garvivel.analyzer.dictionary

/**
 * What adding a word that is already counted does.
 */
enum class ConflictPolicy {
    Replace,
    IfNotExists,
    ReplaceOnlyIfExists,
    Add,
    Concat
}
