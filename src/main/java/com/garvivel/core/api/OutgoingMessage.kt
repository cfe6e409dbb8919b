package com.garvivel.core.api

import java.nio.ByteBuffer

/**
 * A frame waiting in a connection's queue: its header, its body and the flags of the body, and
 * what runs once it is written. A message without header data stops the writer.
 */
internal class OutgoingMessage(
    val data: ByteBuffer?,
    val body: ((Writer2) -> Unit)?,
    val flags: Flags?,
    val onComplete: (() -> Unit)?
)
