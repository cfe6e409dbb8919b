/*
 * Four constants, one per database, with no paths or data attached.
 */
package com.garvivel.base.profile

/**
 * The databases of a profile.
 */
enum class QueryOptions {
    METADATA,
    SETTINGS,
    REPORT,
    REQUEST
}
