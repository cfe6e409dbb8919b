/*
 * Both the ordinal and the name are persisted, so neither reordering nor renaming is free.
 */
package com.garvivel.admin.sync.model

/**
 * The ordinal is sent to the admin console in the License body, and the name is stored in data.db.
 */
enum class LicenseType {
    UNDEFINED,
    TRIAL,
    PREMIUM
}
