/*
 * Pairs one HTTP request with the response chosen for it, plus the state the pipeline handler
 * needs per exchange: whether that response has been written and any explicit keep-alive decision.
 * The request URI is parsed once at construction and backs the host and path accessors. A response
 * can be attached only once through setResponse, which also writes the keep-alive header when a
 * decision exists and adds a Date header. Extending DefaultAttributeMap lets callers attach extra
 * attributes to each exchange.
 */
package com.garvivel.server.http;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.AsciiString;
import io.netty.util.DefaultAttributeMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class HttpExchange extends DefaultAttributeMap {

    private final HttpRequest request;
    private FullHttpResponse response;
    private boolean responseWritten;
    private URI uri;
    /**
     * Null until disableKeepAlive sets it; while null, isKeepAlive derives the answer from the
     * request.
     */
    private Boolean keepAlive;

    /**
     * Used when the URI could not be parsed: uri stays null, so getHost and getPath return null,
     * and the response is stored without the header work setResponse does.
     */
    public HttpExchange(final HttpRequest request, final FullHttpResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpExchange(final HttpRequest httpRequest) throws URISyntaxException {
        this.request = httpRequest;
        // parseUri may throw URISyntaxException, and can also return null when the target is
        // relative and no Host header is present.
        this.uri = HttpUtils.parseUri(httpRequest);
    }

    /**
     * @return the host
     */
    public String getHost() {
        return uri != null ? uri.getHost() : null;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * @return the path
     */
    public String getPath(boolean originalUri) {
        if (uri == null) {
            return null;
        }
        final String uristr = uri.toString();
        // A relative URI is already a path (with any query), so it is returned as is.
        if (!uri.isAbsolute()) {
            return uristr;
        }
        final String scheme = uri.getScheme();
        final int pos = uristr.indexOf('/', scheme != null ? scheme.length() + 3 : 0);
        return pos > 0 ? uristr.substring(pos) : uristr;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public FullHttpResponse getResponse() {
        return response;
    }

    public void setResponse(FullHttpResponse response) {
        // One response per exchange, so the pipeline can rely on getResponse staying fixed once
        // set.
        if (this.response != null) {
            throw new IllegalArgumentException("Response already set");
        }
        this.response = response;
        // An explicit keep-alive decision is written to the response, under whichever of
        // Proxy-Connection or Connection the request carries.
        if (keepAlive != null) {
            final AsciiString hname =
                    request.headers().contains(HttpHeaderNames.PROXY_CONNECTION)
                            ? HttpHeaderNames.PROXY_CONNECTION : HttpHeaderNames.CONNECTION;
            response.headers().set(hname, keepAlive ? HttpHeaderValues.KEEP_ALIVE : HttpHeaderValues.CLOSE);
        }

        // Adds a Date header only if the response lacks one.
        HttpUtils.setDateHeader(this.response);
    }

    public boolean isKeepAlive() {
        if (keepAlive != null) {
            return keepAlive;
        }

        // CONNECT tunnels stay open unless keep-alive was explicitly disabled.
        if (isConnect()) {
            return true;
        }

        // handle requests asking for HTTP/1.1 proxy server to close connection
        if (HttpHeaderValues.CLOSE.contentEqualsIgnoreCase(request.headers().get("Proxy-Connection"))) {
            return false;
        }

        // Otherwise Netty decides from the Connection header and the protocol version.
        return HttpUtil.isKeepAlive(request);
    }

    public void disableKeepAlive(final boolean serverSide) {
        // Forces isKeepAlive to false, so the pipeline handler closes the connection after this
        // exchange; it must run before setResponse for the response header to carry it.
        keepAlive = Boolean.FALSE;
    }

    public boolean isConnect() {
        return request.method().equals(HttpMethod.CONNECT);
    }

    public boolean isResponseWritten() {
        return responseWritten;
    }

    public void markResponseWritten(final boolean tracking) {
        responseWritten = true;
    }

    public boolean hasResponse() {
        return getResponse() != null;
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }
}
