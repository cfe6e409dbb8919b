package com.garvivel.app.restriction.handlers;

import com.garvivel.app.restriction.FilterContext;
import com.garvivel.server.http.HttpExchange;

import io.netty.handler.codec.http.HttpMessage;

/**
 * Handles one HTTP message of an exchange.
 */
public interface MessageHandler<M extends HttpMessage> {
    /**
     * Handles one message of type M together with its exchange and the filter context.
     */
    void handle(M message, HttpExchange exchange, FilterContext context);
}
