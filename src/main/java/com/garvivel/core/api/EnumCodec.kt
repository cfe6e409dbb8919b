/*
 * Encodes an enum value as its ordinal and decodes an ordinal by scanning the class's constants,
 * throwing IOException when none matches.
 */
package com.garvivel.core.api

import java.io.IOException

object EnumCodec {

    @JvmStatic
    fun toOrdinal(value: Enum<*>): Int {
        return value.ordinal
    }

    @JvmStatic
    fun <R: Enum<R>> fromOrdinal(ordinal: Int, cls: Class<R>): R {
        return cls.enumConstants.firstOrNull {
            it.ordinal == ordinal
        } ?: throw  IOException("invalid protocol header field")
    }
}
