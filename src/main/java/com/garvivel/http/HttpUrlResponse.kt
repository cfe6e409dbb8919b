/*
 * Presents an HttpURLConnection's status, headers and stream as an HttpResponse; the body text is
 * the status message, not the payload.
 */
package com.garvivel.http

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

class HttpUrlResponse(
    private val connection: HttpURLConnection,
    private val code: Int,
    private val message: String?
) : HttpResponse {
    override fun getHeader(key: String): String? {
        return connection.getHeaderField(key)
    }

    override fun getStatusCode(): Int {
        return code
    }

    /**
     * A 204 gives no stream; if getInputStream fails, as it does for error statuses, the error
     * stream is returned, which may be null.
     */
    override fun getStream(): InputStream? = try {
            if (code != 204) connection.getInputStream() else null
        } catch (e: IOException) {
            connection.getErrorStream()
        }

    override fun getBody(): String? = message

    override fun isSuccessful(): Boolean = code / 100 == 2
}
