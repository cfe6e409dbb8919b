/*
 * NORMAL is declared first, so the ordinal rises with the priority.
 */
package com.garvivel.app.restriction.handlers

/**
 * Where a filter goes in its chain: the highest ones run first.
 */
enum class FilterPriority {
    NORMAL,
    HIGHEST
}
