/*
 * Ignores each incoming value and instead emits the stored profile of one user, read again on
 * every emission.
 */
package com.garvivel.app.exclusions

import kotlinx.coroutines.flow.FlowCollector

class ProfileEmitter(
    private val collector: FlowCollector<String?>,
    private val userProfiles: UserProfileStore,
    private val user: String
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(
            userProfiles.getProfile(user)
        )
    }
}
