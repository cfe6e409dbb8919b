/*
 * Serializes the active profile into a reply body: nil when there is no profile, otherwise the
 * profile's settings followed by its count of new requests.
 */
package com.garvivel.admin.handlers

import com.garvivel.data.model.Settings
import com.garvivel.model.requestdb.RequestStore
import com.garvivel.core.api.Writer2
import com.garvivel.admin.sync.model.ChildProfile
import com.garvivel.admin.sync.model.writeSettings

internal class ActiveProfileReply(private val profile: Settings?,
                                  private val quota: RequestStore?) : (Writer2) -> Unit {

    override fun invoke(writer: Writer2) {
        if (null == profile) {
            writer.writeNil()
        } else {
            // A null request store counts as 0 new requests; for example, countNew() returning 3
            // writes the settings and then 3.
            val cp = ChildProfile(profile, quota?.countNew() ?: 0)
            writer.writeSettings(cp.settings)
                    .writeInt(cp.unreadMessages)
        }
    }
}
