/*
 * License data with a derived status; EMPTY is undefined, unexpired and has no email.
 */
package com.garvivel.admin.sync.model

data class License(
        val type: LicenseType,
        val email: String?,
        val isExpired: Boolean,
        val expiration: Long,
        val isRegulatory: Boolean,
) {

    companion object {
        @JvmField
        val EMPTY = License(LicenseType.UNDEFINED, null, false, 0, false)
    }

    /**
     * Expiry is checked before type. An expired regulatory license is REGULATORY even if
     * UNDEFINED, while EMPTY (not expired, UNDEFINED) is INVALID.
     */
    val status: LicenseStatus
        get() = when {
            isExpired -> when {
                isRegulatory -> LicenseStatus.REGULATORY
                else         -> LicenseStatus.INVALID
            }
            type == LicenseType.UNDEFINED -> LicenseStatus.INVALID
            else -> LicenseStatus.PREMIUM
        }
}
