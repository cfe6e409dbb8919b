package com.garvivel.core.api

/**
 * Shared by every Reader2, so changing it changes how all bodies decode.
 */
object ReaderDefaults {
    @JvmStatic
    val DEFAULT_CONFIG: org.b.a.h = org.b.a.e.c
}
