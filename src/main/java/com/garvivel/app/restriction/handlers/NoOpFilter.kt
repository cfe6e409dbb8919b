package com.garvivel.app.restriction.handlers

import com.garvivel.app.restriction.FilterContext
import com.garvivel.server.http.HttpExchange
import io.netty.handler.codec.http.HttpRequest

/**
 * @suppress
 */
class NoOpFilter : MessageHandler<HttpRequest> {
    /**
     * {@inheritDoc}
     */
    override fun handle(msg: HttpRequest, ctxt: HttpExchange, fctxt: FilterContext) {}
}
