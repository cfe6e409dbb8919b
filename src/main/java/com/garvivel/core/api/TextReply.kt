/*
 * Reply body function that writes its possibly null text with writeString.
 */
package com.garvivel.core.api

internal class TextReply(private val text: String?) : (Writer2) -> Unit {
    override fun invoke(writer: Writer2) {
        writer.writeString(text)
    }
}
