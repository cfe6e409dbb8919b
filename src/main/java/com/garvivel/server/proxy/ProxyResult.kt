package com.garvivel.server.proxy

import io.netty.handler.codec.http.HttpResponseStatus

/**
 * A refusal of a request the proxy would forward: the status it gets.
 */
data class ProxyResult(val status: HttpResponseStatus)
