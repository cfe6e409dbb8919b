package com.garvivel.clock

import java.nio.charset.Charset

object Encodings {
    /** the charset of the service's own text files and resources */
    @JvmField
    val DEFAULT: Charset = Charsets.UTF_8
}
