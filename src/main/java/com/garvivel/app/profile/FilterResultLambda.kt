package com.garvivel.app.profile

import com.garvivel.app.sync.model.LicenseState
import com.garvivel.app.sync.model.LicenseStatus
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
    suspend (LicenseState, SyncState, ProfileSession) -> ProfileSession? {
    override suspend fun invoke(
        state: LicenseState,
        settings: SyncState,
        value: ProfileSession
    ): ProfileSession? {
        // Both conditions must hold: any status other than INVALID passes, but disabled sync
        // yields null even with a valid license.
        return if (state.status != LicenseStatus.INVALID && settings.enabled) value else null
    }
}
