package com.garvivel.desktop.service.proxy

/**
 * The request handler installed on a proxy channel, which the filter handlers reach through
 * `multiplexerOf`; RequestFilterHandler implements it.
 */
interface Multiplexer
