package com.garvivel.core.api

/**
 * Shared by every Writer2, so changing it changes how all bodies encode.
 */
object WriterDefaults {
    @JvmStatic
    val config: org.b.a.g = org.b.a.e.b
}
