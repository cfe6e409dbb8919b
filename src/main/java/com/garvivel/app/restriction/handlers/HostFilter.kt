/*
 * Turns filtering off for the service's own traffic. This covers requests flagged as
 * service-domain, and requests to filter-service.example, filter-portal.example or any of their
 * subdomains, unless the context marks a portal host.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.app.restriction.FilterAction
import com.garvivel.app.restriction.FilterContext
import com.garvivel.server.http.HttpExchange
import io.netty.handler.codec.http.HttpRequest

/**
 * @suppress
 */
class HostFilter : MessageHandler<HttpRequest> {
    /**
     * {@inheritDoc}
     */
    override fun handle(msg: HttpRequest, ctxt: HttpExchange, fctxt: FilterContext) {
        val uri = ctxt.uri
        // Outside this case the exchange must carry a uri, or !! throws NullPointerException.
        val block = if (fctxt.isServiceDomain) { // Self check
            true
        } else {
            // If on one of the service's own hosts and not explicitly allowed
            val host = uri!!.host
            (host.endsWith(".filter-service.example") || host == "filter-service.example" || host.endsWith(".filter-portal.example") || host == "filter-portal.example") && !fctxt.isPortalHost
        }

        if (block) fctxt.handler = FilterAction.DISABLED
    }
}
