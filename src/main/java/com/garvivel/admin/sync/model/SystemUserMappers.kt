/*
 * Reads and writes a system user as its identifier followed by its name. Only the name is read
 * back as nullable.
 */
package com.garvivel.admin.sync.model

import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Writer2 as BodyWriter

// System users

fun BodyReader.toSystemUser(): SystemUser {
    return SystemUser(readString(), readNullableString())
}

fun BodyWriter.systemUser(item: SystemUser): BodyWriter {
    this.writeString(item.identifier).writeString(item.name)
    return this
}
