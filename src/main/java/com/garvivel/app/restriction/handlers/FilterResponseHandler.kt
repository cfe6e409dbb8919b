/*
 * Filters outbound responses for the exchange peeked from the channel's multiplexer. When the
 * chain answers, the original response is released and its write promise is completed as though it
 * had been written.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.app.restriction.getFilterContext
import com.garvivel.database.DatabaseUtil
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelOutboundHandlerAdapter
import io.netty.channel.ChannelPromise
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpResponse
import io.netty.util.ReferenceCountUtil

@ChannelHandler.Sharable
class FilterResponseHandler(private val filters: FilterChain<HttpResponse>) : ChannelOutboundHandlerAdapter() {
	override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
		if (msg is HttpResponse) {
			val exchange = DatabaseUtil.multiplexerOf(ctx).peekPending()
			if (filters.applyFilters(msg, exchange, getFilterContext(exchange), ctx)) {
				promise.setSuccess()
				ReferenceCountUtil.release(msg)
				return
			}
		} else if (msg is HttpContent && DatabaseUtil.multiplexerOf(ctx).peekPending().hasResponse()) {
			promise.setSuccess()
			ReferenceCountUtil.release(msg)
			return
		}

		ctx.write(msg, promise)
	}

}
