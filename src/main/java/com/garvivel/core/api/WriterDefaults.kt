/*
 * Holds the shared MessagePack packer configuration that Writer2 uses to create its packer.
 */
package com.garvivel.core.api

import org.msgpack.core.MessagePack

object WriterDefaults {
    @JvmStatic
    val config: MessagePack.PackerConfig = MessagePack.DEFAULT_PACKER_CONFIG
}
