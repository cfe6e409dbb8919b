/*
 * Suspends while collecting the owner's license flow from the database, passing each value to a
 * LicenseStatusCollector for that owner.
 */
package com.garvivel.admin.handlers

import kotlinx.coroutines.CoroutineScope

internal class SessionFlowCollector(private val owner: AdminMessageHandler) {

    suspend operator fun invoke(scope: CoroutineScope) {
        owner.context.database.observeLicense()
            .collect(LicenseStatusCollector(owner))
    }
}
