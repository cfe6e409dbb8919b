/*
 * Lists the four filter modes; parseWebMode finds them by name in any case, so teenager matches
 * Teenager.
 */
package com.garvivel.data.model

/**
 * How a profile's web traffic is filtered, stored as its ordinal: an unset mode reads as Disabled.
 */
enum class WebFilterMode {
    Disabled,
    Child,
    Teenager,
    Seventeen
}
