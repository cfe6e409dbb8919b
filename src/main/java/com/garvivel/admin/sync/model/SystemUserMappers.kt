package com.garvivel.admin.sync.model

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.BodyWriter

// System users

fun BodyReader.toSystemUser(): SystemUser {
    // The name is read as nullable, matching SystemUser's optional name.
    return SystemUser(readString(), readNullableString())
}

fun BodyWriter.systemUser(item: SystemUser): BodyWriter {
    this.writeString(item.identifier).writeString(item.name)
    return this
}
