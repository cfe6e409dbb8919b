package com.garvivel.core.api

/**
 * Helper utility class that sends asynchronous response messages back to a caller.
 */
class Responder<S : Enum<S>>(
    private val cnt: Connection,
    private val requestId: Int,
    private val chunked: Boolean
) {
    @JvmOverloads
    fun reply(body: ((Writer2) -> Unit)? = null) {
        replyStatus(null, body)
    }

    @JvmOverloads
    fun replyStatus(
        status: S?,
        body: ((Writer2) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // The status ordinal must fit in the 24 bits above the low byte.
        assert(status == null || status.ordinal < (1 shl (Int.SIZE_BITS - Byte.SIZE_BITS)))

        // The status ordinal is stored above the low byte of the header
        val it = if (status != null) status.ordinal shl Byte.SIZE_BITS else 0
        // Responses are always sent with the no-reply flag, so a reply never gets its own
        // response.
        cnt.sendMessage(
            -requestId, // Negative ID corresponds to a response
            it,
            chunked,
            true,
            body,
            onComplete
        )
    }

    fun replyText(status: S, text: String?) {
        replyStatus(status, TextReply(text))
    }
}
