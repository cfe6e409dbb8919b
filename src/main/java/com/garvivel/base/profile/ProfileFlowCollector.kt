/*
 * Turns each cache snapshot into the session for one identifier, loading it on the IO dispatcher
 * under the cache's mutex before passing it, or null when absent, downstream.
 */
package com.garvivel.base.profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ProfileFlowCollector(
        private val downstream: FlowCollector<ProfileSession?>,
        private val uuid: String,
        private val cache: ProfileCache
) : FlowCollector<HashMap<String, ProfileSession>> {

    override suspend fun emit(value: HashMap<String, ProfileSession>) {
        var session = value[uuid]

        if (session != null) {

            // we need to load the profile if it is not loaded.

            withContext(Dispatchers.IO) {
                // The same mutex guards createProfile's load, so loads never overlap; checking
                // isLoaded inside the lock keeps a session from loading twice.
                cache.mutex.withLock {
                    if (!session!!.isLoaded)
                        session!!.load(cache.factory)
                }
            }
        }

        downstream.emit(session)
    }

}
