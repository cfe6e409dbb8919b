/*
 * Decides whether a byte range of page content carries a 2257 record notice. It scans for the
 * bytes "2257" and, around each hit, looks for one of several keywords set off by separator bytes.
 * The first qualifying hit is logged and ends the scan with true.
 */
package com.garvivel.engine.filter

import com.garvivel.analyzer.logger
import com.garvivel.clock.Payload
import kotlin.jvm.JvmStatic

object Usc2257Check
{
    private val keywords =
            arrayOf("U.S.C".toByteArray(), "USC".toByteArray(), "Notice".toByteArray(), "record".toByteArray(),
                    "Record".toByteArray(), "Compliance".toByteArray(), "NOTICE".toByteArray(),
                    "Legal".toByteArray(), "STATEMENT".toByteArray())

    private val separators = " .><s\n&,)(S/\\-\r".toByteArray()
    private val marker2257 = "2257".toByteArray()

    @JvmStatic
    fun hasRecord2257(content: ByteArray, start: Int, end: Int) : Boolean
    {
        // Each later search resumes one byte past the previous hit, so repeated markers are all
        // tried.
        var offset = Payload.indexOfBytes(content, marker2257, start, end - start - marker2257.size)
        while (offset != -1)
        {
            // Look for a separated keyword within 90 bytes around each "2257"
            val windowStart = if (offset - 90 > start) offset - 90 else start
            val windowEnd = if (offset + 90 > end) end else offset + 90
            // The window is clamped to start and end; for example, offset 100, start 0 and end 150
            // give bytes 10 to 150, a length of 141.
            val length = windowEnd - windowStart + 1
            var found = false
            for (keyword in keywords)
            {
                // Only the first hit of each keyword inside the window is tested.
                val index = Payload.indexOfBytes(content, keyword, windowStart, length)
                // The keyword must have separator bytes on both sides, or the start of the content
                // before it. Since 's' counts as a separator, "Records" also qualifies.
                if (index != -1 && index + keyword.size < windowStart + length &&
                        (index == start || separators.contains(content[index - 1])) &&
                        separators.contains(content[index + keyword.size]))
                {
                    found = true
                    break
                }
            }
            if (found)
            {
                logger.info("Found 2257 information, terminating page")
                return true
            }
            offset = Payload.indexOfBytes(content, marker2257, offset + 1, end - offset)
        }
        return false
    }
}
