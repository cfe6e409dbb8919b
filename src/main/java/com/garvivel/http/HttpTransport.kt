/*
 * Sends one ApiRequest over HttpURLConnection and passes the response to a ResponseHandler,
 * following 301, 302 and 307 redirects by hand for a bounded number of attempts. Each attempt
 * opens a fresh connection, applies the headers and body again, and disconnects in the finally
 * block. The handler must therefore read everything it needs before execute returns.
 */
package com.garvivel.http

import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.HttpClient
import com.garvivel.clock.Encodings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException

class HttpTransport(
    private val uri: URI,
    private val proxy: Proxy?
) : HttpClient {
    private val connectTimeout = -1L
    private val readTimeout = -1L

    override fun <Response> execute(
        req: ApiRequest,
        handler: ResponseHandler<Response>
    ): Response {
        var redirect = 0
        // The first target is the base URI resolved with the request path and query; only this
        // initial URI is logged.
        var current = HttpUtils.buildUri(uri, req.path, req.formParams)
        WebserviceLogger.log.debug("sending %s: %s", req.method, current)
        // Every attempt counts, so with MAX_REDIRECT 8 at most 8 requests are made.
        while (redirect < MAX_REDIRECT) {
            val url = current.toURL()
            val connection = HttpUtils.openConnection(url, connectTimeout, readTimeout, proxy)

            // openConnection may return null or a non-HTTP connection; both end here with an
            // IOException.
            if (connection !is HttpURLConnection) throw IOException("not an HTTP connection: $url")

            try {
                for ((paramName, paramValue) in req.headers) {
                    connection.addRequestProperty(paramName, paramValue)
                }

                // Host is taken from current on every attempt, so it matches the redirect target.
                connection.setRequestProperty("Host", current.host)
                connection.requestMethod = req.method.name

                val body = req.body
                val bytes = body?.toBytes()

                // Requests with a body turn automatic redirects off so a 3xx reaches the handling
                // below; bodiless requests let HttpURLConnection follow redirects itself.
                if (bytes != null && bytes.size > 0) {
                    connection.setDoOutput(true)

                    // follow redirects?
                    connection.setInstanceFollowRedirects(false)

                    connection.addRequestProperty("Content-Type", body!!.contentType())
                    // Content-Length becomes bytes.size and the body is streamed without chunking.
                    connection.setFixedLengthStreamingMode(bytes.size)

                    val os = connection.getOutputStream()
                    os.write(bytes)
                    os.flush()
                    os.close()
                } else {
                    connection.setRequestProperty("Content-Length", "0")
                    // follow redirects?
                    connection.setInstanceFollowRedirects(true)
                }

                connection.connect()

                val code = connection.getResponseCode()
                var location: String?

                if (code == 301 || code == 302 || code == 307) {
                    location = connection.getHeaderField("Location")
                    // follow HTTP redirect?
                    if (!Encodings.isEmpty(location)) {
                        try {
                            val next = URI(location!!)
                            // A relative Location is resolved against the URI just requested.
                            current = if (next.isAbsolute) next else current.resolve(next)
                        } catch (e: URISyntaxException) {
                            throw IOException("Invalid Http Location", e)
                        }
                    }
                    // a redirect without a location counts too, so the loop ends
                    redirect++

                    continue  // follow redirect
                }

                val resp: HttpResponse = HttpUrlResponse(
                    connection, code,
                    connection.getResponseMessage()
                )

                // handle runs before the finally disconnect; getOrThrow rethrows any failure the
                // handler captured.
                return handler.handle(resp).getOrThrow()
            } finally {
                closeConnection(connection)
            }
        }

        throw ProtocolException("Too many redirect: 9")
    }

    companion object {
        private const val MAX_REDIRECT = 8

        private fun closeConnection(connection: HttpURLConnection) {
            connection.disconnect()
        }
    }
}
