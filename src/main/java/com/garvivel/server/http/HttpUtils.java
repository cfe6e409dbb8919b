/*
 * Static helpers for HTTP messages: building responses, copying request headers for forwarding
 * without hop-by-hop ones, turning a request target into an absolute URI, and reading a response's
 * media type. Every response builder funnels into newResponseWithContentType, which sets
 * Content-Length from the body and adds a Date header. parseUri is what HttpExchange uses to
 * resolve a request's host and path.
 */
package com.garvivel.server.http;

import com.google.common.net.MediaType;
import com.garvivel.clock.Encodings;
import com.garvivel.clock.MediaTypes;
import com.garvivel.server2.ServerLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

@SuppressWarnings("ConstantConditions")
public final class HttpUtils {

    /**
     * Hop-by-hop headers are different from end-to-end headers! hop-by-hop headers MUST NOT be sent by forwarding servers
     */
    private static Set<String> hopByHopHeaders;

    static {
        final Logger log = ServerLog.LOG;
        // Entries are lowercase because copyHeaders compares lowercased names against them.
        hopByHopHeaders = new HashSet<String>();
        Collections.addAll(
                hopByHopHeaders,
                HttpHeaderNames.CONNECTION.toString().toLowerCase(Locale.US),
                "proxy-connection");
    }

    public static FullHttpResponse newResponse(HttpVersion version, HttpResponseStatus status) {
        // Empty body with Content-Length 0 and no Content-Type.
        return newResponseWithContentType(version, status, null, null);
    }

    public static FullHttpResponse newResponseWithBody(HttpVersion version, HttpResponseStatus status, ByteBuf body) {
        return newResponseWithContentType(version, status, body, "text/html;charset=utf-8");
    }

    public static FullHttpResponse newResponseWithContentType(HttpVersion version, HttpResponseStatus status, ByteBuf body, String contentType) {
        // A null body becomes the shared empty buffer.
        final FullHttpResponse response = new DefaultFullHttpResponse(version, status, body != null ? body : Unpooled.EMPTY_BUFFER);
        if (body != null) {
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
            // Content-Length counts readable bytes at build time, so a 12-byte body yields 12.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.readableBytes());
        } else {
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        }
        setDateHeader(response);
        return response;
    }

    public static void setDateHeader(final HttpMessage message) {
        // An existing Date header is kept, so repeated calls do not change it.
        if (!message.headers().contains(HttpHeaderNames.DATE)) {
            message.headers().set(HttpHeaderNames.DATE, new Date());
        }
    }

    private static void copyHeaders(HttpMessage src, HttpMessage dest, boolean keepUpgrade) {
        for (String name : src.headers().names()) {
            final String lcName = name.toLowerCase(Locale.US);
            // Connection and Proxy-Connection are always dropped; Proxy-Authenticate and
            // Proxy-Authorization are dropped unless keepUpgrade is true.
            final boolean skip =
                    hopByHopHeaders.contains(lcName)
                            || (!keepUpgrade
                            && (HttpHeaderNames.PROXY_AUTHENTICATE.contentEqualsIgnoreCase(lcName)
                            || HttpHeaderNames.PROXY_AUTHORIZATION.contentEqualsIgnoreCase(lcName)));

            if (!skip) {
                // Copies every value of a repeated header, replacing whatever dest already held
                // under that name.
                dest.headers().set(name, src.headers().getAll(name));
            }
        }
    }

    public static HttpRequest copyRequest(
            final HttpRequest request,
            final HttpVersion version,
            final String uri,
            final boolean keepUpgrade) {
        // Only header-only requests are accepted, and the copy never carries a body.
        if (request instanceof FullHttpRequest) {
            throw new IllegalArgumentException("unsupported request type");
        }

        HttpRequest newRequest = new DefaultHttpRequest(version, request.method(), uri);
        copyHeaders(request, newRequest, keepUpgrade);
        return newRequest;
    }

    public static URI parseUri(final HttpRequest httpRequest) throws URISyntaxException {
        URI uri = null;
        if (httpRequest.method().equals(HttpMethod.CONNECT)) {
            uri = new URI("https://" + httpRequest.uri());
        } else {
            try {
                // The target is escaped first; if it still fails to parse, the Host header
                // fallback below decides.
                uri = new URI(Encodings.escapeUri(httpRequest.uri()));
            } catch (URISyntaxException e) {
                // ignore
            }
            if ((uri == null || !uri.isAbsolute())) {
                String host;
                if ((host = httpRequest.headers().get(HttpHeaderNames.HOST)) != null) {
                    final URI hostUri = new URI("http://" + host);
                    uri = uri != null ? hostUri.resolve(uri) : hostUri;
                } else {
                    uri = null;
                }
            }
        }
        return uri;
    }

    public static MediaType parseContentType(final HttpResponse response, final MediaType defaultValue) {
        return MediaTypes.parseMediaType(response.headers().get(HttpHeaderNames.CONTENT_TYPE), defaultValue);
    }
}
