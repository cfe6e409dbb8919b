/*
 * Adapts a reply-only lambda to Node: any body is ignored, and a null reply throws an IOException
 * before the lambda runs.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.Reader2
import java.io.IOException

internal class NoBodyRequestHandler<T : Enum<T>, S : Enum<S>>(private val handler: (Responder<S>) -> Unit) : Node<T, S> {
    override fun handle(body: Reader2?, reply: Responder<S>?) {
        if (null == reply) {
            throw IOException("body is required")
        }
        handler(reply)
    }
}
