/*
 * execute returns the Response type its handler is declared with, so each call picks its own
 * result type.
 */
package com.garvivel.http.request

import com.garvivel.http.ResponseHandler

/**
 * Sends a request to the web service and hands its reply to the handler.
 */
interface HttpClient {
    fun <Response> execute(req: ApiRequest, handler: ResponseHandler<Response>): Response
}
