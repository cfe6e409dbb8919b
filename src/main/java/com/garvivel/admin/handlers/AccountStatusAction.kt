/*
 * Writes the pending upload's identifier as one string, or null when findPendingUpload finds none.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Writer2

class AccountStatusAction(private val controller: AdminSetup) : (Writer2) -> Unit {

    override fun invoke(writer: Writer2) {
        writer.writeString(controller.context.findPendingUpload()?.identifier)
    }
}
