/*
 * Starts collecting the database's license flow, passing each value to a ServiceEventCollector
 * built on the same SyncManager.
 */
package com.garvivel.app.profile

internal class StatusFlowCollector(
    private val context: SyncManager
) {
    suspend fun collectServiceEvents() {
        context.database.observeLicense()
            .collect(ServiceEventCollector(context))
    }
}
