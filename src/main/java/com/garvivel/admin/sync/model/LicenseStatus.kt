/*
 * Three license states with no codes or behaviour attached.
 */
package com.garvivel.admin.sync.model

enum class LicenseStatus {
    INVALID,
    REGULATORY,
    PREMIUM
}
