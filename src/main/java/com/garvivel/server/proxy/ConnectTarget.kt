package com.garvivel.server.proxy

/**
 * Where a request is forwarded: a host and a port.
 */
data class ConnectTarget(val host: String, val port: Int)
