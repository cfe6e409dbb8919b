package com.garvivel.admin.handlers

import com.garvivel.desktop.admin.MessageDispatcher
import com.garvivel.core.api.Reader2
import java.io.IOException

internal class BodyRequestHandler<T : Enum<T>, S : Enum<S>>(private val handler: (Reader2?, MessageDispatcher.RequestCallBack<S>?) -> Unit): Node<T, S> {
    override fun handle(body: Reader2?, reply: MessageDispatcher.RequestCallBack<S>?) {
        if (null == body) {
            throw IOException("body is required")
        } else if (null == reply) {
            throw IOException("reply is required")
        }
        handler(body, reply)
    }
}
