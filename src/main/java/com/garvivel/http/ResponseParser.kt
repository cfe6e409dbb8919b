/*
 * Turns an HttpResponse into a ServiceResult inside runCatching, so any thrown exception becomes a
 * failed Result, which HttpTransport rethrows. A non-2xx response with a stream and a JSON-like
 * Content-Type is parsed by ResultParser and returned as a value. Any other error fails with an
 * IOException.
 */
package com.garvivel.http

import com.garvivel.clock.Encodings
import com.garvivel.clock.MediaTypes
import com.garvivel.clock.Payload
import java.io.IOException
import java.io.InputStream

class ResponseParser : ResponseHandler<ServiceResult> {
    override fun handle(response: HttpResponse): Result<ServiceResult> {
        return kotlin.runCatching {
            if (!response.isSuccessful) {
                // check if JSON error payload is sent
                val stream: InputStream? = response.stream
                if (stream != null) {
                    val ct: String? = response.getHeader("Content-Type")
                    if (!ct.isNullOrEmpty()) {
                        val type = MediaTypes.parseMediaType(ct, null)
                        if (type != null && with(Payload) { type.isJsonLike() }) {
                            return@runCatching ResultParser.parse(response.getStatusCode(), stream).also {
                                WebserviceLogger.log.warn("Rest error: {}", it)
                            }
                        }
                    }
                }

                // default error
                throw (IOException(
                    ("HTTP error: " + response.getStatusCode() + " / " +
                            response.body)
                ))
            }

            val code = response.getStatusCode()
            val stream = response.stream
            if (stream == null || code == 204) {
                EmptyResult(code)
            } else {
                // The text is read as UTF-8 and trimmed of spaces and control characters; a 204, a
                // missing stream or blank text each give EmptyResult.
                val content: String = Payload.readText(stream, Encodings.UTF_8, true).trim { it <= ' ' }
                if (Encodings.isEmpty(content))
                    EmptyResult(code)
                else
                    ContentResult(code, content)
            }
        }
    }

    companion object {
        /**
         * ResponseParser has no fields, so one shared instance can serve every caller.
         */
        @JvmField
        val DEFAULT: ResponseParser = ResponseParser()
    }
}
