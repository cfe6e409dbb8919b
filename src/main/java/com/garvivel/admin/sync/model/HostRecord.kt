/*
 * Holds body reader and writer extensions for credentials and account info.
 */
package com.garvivel.admin.sync.model

import com.garvivel.database.DatabaseUtil
import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Writer2 as BodyWriter

// A host name with the system users known on it
open class HostRecord(open val hostName: String, open val users: List<SystemUser>)

fun BodyReader.toCredentials(): Credentials {
    /**
     * Kotlin evaluates arguments left to right, so the first string read becomes email and the
     * second password.
     */
    return Credentials(readString(), readString(), readLocale())
}

/**
 * Writes the license through DatabaseUtil.applyItem, then the enabled flag, then each profile
 * through profile.
 */
fun BodyWriter.accountInfo(item: AccountInfo): BodyWriter {
    return DatabaseUtil.applyItem(this, item.license)
            .writeBoolean(item.isEnabled)
            .writeList(item.profiles, BodyWriter::profile)
}
