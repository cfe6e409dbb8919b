/*
 * Holds the shared MessagePack unpacker configuration that Reader2 uses to create its unpacker.
 */
package com.garvivel.core.api

import org.msgpack.core.MessagePack

object ReaderDefaults {
    @JvmStatic
    val DEFAULT_CONFIG: MessagePack.UnpackerConfig = MessagePack.DEFAULT_UNPACKER_CONFIG
}
