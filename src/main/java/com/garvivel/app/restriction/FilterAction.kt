/*
 * A two-constant enum; neither value carries data or behaviour.
 */
package com.garvivel.app.restriction

/**
 * What the request filters decided for a request: filtering is off for it (no block, no content
 * analysis), or it is on the white list.
 */
enum class FilterAction {
    DISABLED,
    WHITELIST
}
