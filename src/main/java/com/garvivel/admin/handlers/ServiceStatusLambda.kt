/*
 * Writes a HostRecord notice into the given writer. The notice combines the platform host name
 * with the device list from the setup controller's sync manager.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Writer2
import com.garvivel.admin.sync.model.HostRecord
import com.garvivel.admin.sync.model.appendNotice
import com.garvivel.app.exclusions.PlatformService

class ServiceStatusLambda(private val controller: AdminSetup) : (Writer2) -> Unit {

    override fun invoke(writer: Writer2) {
        writer.appendNotice(HostRecord(PlatformService.instance.hostName, controller.context.listDevices()))
    }
}
