/*
 * Sets up the HTTP filtering proxy's Netty pipeline. The constructor builds one request filter
 * chain and one response filter chain and wraps each in a handler once. `initPipeline` then adds
 * those same three handler instances to every channel's pipeline. The codec,
 * `RequestFilterHandler`, `FilteringHttpHandler` and `ConnectHandler` are created anew for each
 * pipeline. The companion provides the page bundle that error and block responses are rendered
 * from.
 */
package com.garvivel.app.restriction

import com.garvivel.app.profile.SyncManager
import com.garvivel.app.restriction.content.ConnectHandler
import com.garvivel.app.restriction.content.ResourceRequestHandler
import com.garvivel.app.restriction.handlers.ActivationFilter
import com.garvivel.app.restriction.handlers.BlockedContentFilter
import com.garvivel.app.restriction.handlers.DownloadFilter
import com.garvivel.app.restriction.handlers.FilterChain
import com.garvivel.app.restriction.handlers.FilterRequestHandler
import com.garvivel.app.restriction.handlers.FilterResponseHandler
import com.garvivel.app.restriction.handlers.HostFilter
import com.garvivel.app.restriction.handlers.LicenseFilter
import com.garvivel.app.restriction.handlers.NoOpFilter
import com.garvivel.app.restriction.handlers.UrlBlockFilter
import com.garvivel.app.restriction.modes.FilteringHttpHandler
import com.garvivel.proxy.xol.XolListLoader
import com.garvivel.server2.AbstractServer
import com.garvivel.server.pages.PageBundle
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpServerCodec
import java.util.Locale
import kotlin.jvm.JvmStatic

class HttpProxyServer(host: String, port: Int, _ctxt: SyncManager, _library: XolListLoader) : AbstractServer(host, port) {
    private val serverContext: SyncManager
    private val library: XolListLoader

    /**
     * These three are created once in init and shared by every pipeline that `initPipeline`
     * builds.
     */
    private val requestInterceptor: ResourceRequestHandler
    private val responseProcessor: FilterRequestHandler
    private val responseEncoder: FilterResponseHandler

    init {
        this.requestInterceptor = ResourceRequestHandler()
        this.serverContext = _ctxt
        this.library = _library

        // Request filters are added in the order listed. `DownloadFilter` is the only filter on
        // the response chain, even though it is added between request filters.
        val rootChain = FilterChain<HttpRequest>()
        val responseChain = FilterChain<HttpResponse>()

        rootChain.addFilter(HostFilter())
        rootChain.addFilter(LicenseFilter())
        rootChain.addFilter(ActivationFilter())
        responseChain.addFilter(DownloadFilter())
        rootChain.addFilter(NoOpFilter())

        rootChain.addFilter(BlockedContentFilter())
        rootChain.addFilter(UrlBlockFilter())

        this.responseProcessor = FilterRequestHandler(rootChain)
        this.responseEncoder = FilterResponseHandler(responseChain)
    }

    /**
     * The codec comes first so that later handlers receive decoded requests.
     * `RequestFilterHandler` is placed ahead of the filter handlers and attaches a `FilterContext`
     * at request start.
     */
    override fun initPipeline(pipeline: ChannelPipeline) {
        pipeline.addLast(
            // HTTP codec that decodes ByteBufs to HttpRequest instances and encodes HttpResponses to ByteBufs
            HttpServerCodec(),

            // Filter context handler
            RequestFilterHandler(serverContext, library),

            // request interceptor
            requestInterceptor,

            // response processor
            responseProcessor,

            FilteringHttpHandler(),

            // response encoder
            responseEncoder,

            ConnectHandler(),
        )
    }

    companion object {
        @JvmStatic
        fun getBundle(locale: Locale): PageBundle {
            // Loads pages under the "pages/pages" base name for the locale;
            // `RequestFilterHandler.sendResponse` calls it with the default locale.
            return PageBundle.getPagesBundle("pages/pages", locale)
        }
    }
}
