/*
 * Pairs a severity and error code with optional message and detail text.
 */
package com.garvivel.admin.sync.model

import com.garvivel.database.DatabaseUtil
import com.garvivel.http.ErrorCode
import com.garvivel.core.api.Writer2 as BodyWriter

open class Notice(open val severity: Int, open val code: ErrorCode,
        open val message: String?, open val detail: String?) {

    /**
     * For example, code X, message "m" and detail "d" give "X : m (d)". A null message prints as
     * "null".
     */
    override fun toString(): String {
        var text = "$code : $message"
        // Copies the open property to a local so the null check can smart-cast it.
        val detail = detail
        if (detail != null && DatabaseUtil.isNotEmpty(detail)) {
            text += " ($detail)"
        }
        return text
    }
}


// Notices mappings

internal fun BodyWriter.appendNotice(item: HostRecord): BodyWriter {
    // Writes the host name, then each user through systemUser.
    return writeString(item.hostName)
            .writeList(item.users, BodyWriter::systemUser)
}
