/*
 * Runs the request filter chain on each inbound request for the pipeline's current exchange. A
 * request the chain answered is released and goes no further; any other request passes to the next
 * inbound handler.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.app.restriction.getFilterContext
import com.garvivel.server.http.HttpPipelineHandler
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.HttpRequest
import io.netty.util.ReferenceCountUtil

@ChannelHandler.Sharable
class FilterRequestHandler(private val filters: FilterChain<HttpRequest>) : SimpleChannelInboundHandler<HttpRequest>() {

	override fun channelRead0(context: ChannelHandlerContext, request: HttpRequest) {
		val exchange = HttpPipelineHandler.get(context).current

		if (filters.applyFilters(request, exchange, getFilterContext(exchange), context)) {
			ReferenceCountUtil.release(request)
		} else {
			context.fireChannelRead(request)
		}
	}
}
