/*
 * GIRL has ordinal 0 and BOY 1, so their order matters.
 */
package com.garvivel.data.model

/**
 * Stored as 0 and 1 in a profile, and sent as its ordinal to the admin console.
 */
enum class Gender {
    GIRL,
    BOY
}
