/*
 * Writes a user's stored file as raw bytes when invoked. The file is read from the platform user
 * source by the user's identifier.
 */
package com.garvivel.admin.handlers

import com.garvivel.admin.sync.model.SystemUser
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.core.api.Writer2

internal class StatusReply(
    private val statusInfo: SystemUser
) : (Writer2) -> Unit {

    override fun invoke(writer: Writer2) {
        writer.writeBytes(PlatformService.instance.userSource.readFile(statusInfo.identifier))
    }
}
