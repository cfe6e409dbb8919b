/*
 * Supplies the analyzer's shared logger and the adult check, which looks for a 2257 record only in
 * uncompressed image content.
 */
package com.garvivel.analyzer

import com.garvivel.engine.filter.EncodingType
import com.garvivel.engine.filter.Usc2257Check
import com.garvivel.clock.Loggers
import org.slf4j.Logger

val logger: Logger = Loggers.getLogger("com.garvivel.engine.Analyzer")

fun Document.isAdultDocument(): Boolean {
    val content = this.content
    return if (content.isImage && content.contentEncoding == EncodingType.IDENTITY) {
        // not compressed
        Usc2257Check.hasRecord2257(content.content, 0, content.size)
    } else {
        // Compressed or non-image content is never flagged.
        false
    }
}
