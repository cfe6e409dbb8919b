/*
 * Adapts a two-argument lambda to Node by rejecting a null body or reply with an IOException
 * before the lambda runs, so the lambda always receives both non-null.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.Reader2
import java.io.IOException

internal class BodyRequestHandler<T : Enum<T>, S : Enum<S>>(private val handler: (Reader2, Responder<S>) -> Unit): Node<T, S> {
    override fun handle(body: Reader2?, reply: Responder<S>?) {
        if (null == body) {
            throw IOException("body is required")
        } else if (null == reply) {
            throw IOException("reply is required")
        }
        handler(body, reply)
    }
}
