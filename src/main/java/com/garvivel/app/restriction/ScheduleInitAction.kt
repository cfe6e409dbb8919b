/*
 * Logs a message, then creates and starts an updater for the library's white list and for its
 * black list, skipping whichever is null.
 */
package com.garvivel.app.restriction

import com.garvivel.app.profile.ServiceLogger

class ScheduleInitAction(private val updater: ProxyService
) : suspend () -> Unit {
    override suspend fun invoke() {
        ServiceLogger.log.info("Init schedule for Garvivel Lists updater")
        updater.library.whiteList?.let {
            it.createUpdater().start()
        }
        updater.library.blackList?.let {
            it.createUpdater().start()
        }
    }
}
