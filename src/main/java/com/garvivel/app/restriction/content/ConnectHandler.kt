/*
 * Chooses the host and port for CONNECT tunnels from the filter state of the current exchange. If
 * no filter action has been recorded, or the action is WHITELIST, the target is taken from the
 * exchange URI, with the host normalized and the port resolved from that URI. In every other case,
 * and for methods other than CONNECT, the base proxy handler builds the target.
 */
package com.garvivel.app.restriction.content

import com.garvivel.app.restriction.FilterAction
import com.garvivel.app.restriction.getFilterContext
import com.garvivel.clock.UriPorts
import com.garvivel.server.http.HttpPipelineHandler
import com.garvivel.server.net.HostNormalizer
import com.garvivel.server.proxy.ConnectTarget
import com.garvivel.server.proxy.ProxyResult
import com.garvivel.server.proxy.base.ProxyRequestHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest

class ConnectHandler : ProxyRequestHandler() {

   override fun buildConnectTarget(ctx: ChannelHandlerContext, req: HttpRequest): ConnectTarget? {
      val method = req.method()
      val connect = HttpMethod.CONNECT == method
      if (connect) {
         val ctxt = HttpPipelineHandler.get(ctx).current
         val fctxt = getFilterContext(ctxt)
         if (fctxt.handler == null || fctxt.handler === FilterAction.WHITELIST) {
            val uri = ctxt.uri
            // If the URI or its host is null, control falls through to the base handler.
            uri?.host?.let { 
               val port = UriPorts.resolvePort(uri)
               return ConnectTarget(HostNormalizer.normalize(it), port) 
            }
         }
      }
      return super.buildConnectTarget(ctx, req)
   }

   override fun checkConnectRequest(req: HttpRequest, add: ConnectTarget): ProxyResult? {
      HttpMethod.CONNECT == req.method()
      return super.checkConnectRequest(req, add)
   }

}
