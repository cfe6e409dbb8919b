package com.garvivel.app.profile

import com.garvivel.admin.sync.model.LicenseStatus
import com.garvivel.admin.sync.model.License
import com.garvivel.base.profile.ProfileSession

/**
 * Filter used in the profile flow pipeline.
 *
 * Passes the [ProfileSession] through only when:
 * - the license status is not [LicenseStatus.INVALID], and
 * - the sync state is enabled.
 *
 * Otherwise it yields `null`.
 */
internal class FilterResultLambda :
    suspend (License, ExpiringValue, ProfileSession?) -> ProfileSession? {
    override suspend fun invoke(
        state: License,
        settings: ExpiringValue,
        value: ProfileSession?
    ): ProfileSession? {
        // Both conditions must hold: any status other than INVALID passes, but disabled sync
        // yields null even with a valid license.
        return if (state.status != LicenseStatus.INVALID && settings.isEnabled) value else null
    }
}
