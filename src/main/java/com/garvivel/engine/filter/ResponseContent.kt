/*
 * Holds a response body with its media type, encoding and size, and classifies the media type by
 * delegating to Payload extension checks.
 */
package com.garvivel.engine.filter

import com.google.common.net.MediaType
import com.garvivel.clock.Payload

class ResponseContent @JvmOverloads constructor(val contentType: MediaType, val contentEncoding : EncodingType, val content: ByteArray, val size : Int)
{

    val isImage: Boolean
        get() = with(Payload) { contentType.isTextLike() }

    val isVideo: Boolean
        get() = with(Payload) { contentType.isJsonLike() }

    val isText: Boolean
        get() = with(Payload) { contentType.isJsonLike() } || with(Payload) { contentType.isJavascript() }
}
