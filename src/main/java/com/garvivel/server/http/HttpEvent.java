package com.garvivel.server.http;

/**
 * An event fired once an exchange is finished, along with the next pending exchange, if any
 */
public final class HttpEvent {

    /**
     * The arguments are not stored, so listeners can observe only the event itself.
     */
    public HttpEvent(HttpExchange exchange, HttpExchange next) {
    }
}
