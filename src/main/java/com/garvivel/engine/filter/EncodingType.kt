/*
 * Pairs each coding with its header token; WebDocument.parse picks its decoding stream by the
 * constant, and prefix returns the token unchanged.
 */
package com.garvivel.engine.filter

/**
 * The content codings the proxy can decode, by their Content-Encoding names.
 */
enum class EncodingType(val value: String) {
    IDENTITY("identity"),
    DEFLATE("deflate"),
    GZIP("gzip");

    /** how an Accept-Encoding value that names this coding begins */
    fun prefix(): String = value
}
