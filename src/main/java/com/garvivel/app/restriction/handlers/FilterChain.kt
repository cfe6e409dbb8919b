/*
 * Runs an ordered list of message handlers against one HTTP message and its FilterContext. It
 * stops at the first handler that sets a message, which is sent through the channel's multiplexer,
 * or that sets a handler action.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.app.restriction.FilterContext
import com.garvivel.database.DatabaseUtil
import com.garvivel.server.http.HttpExchange
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpResponse

@ChannelHandler.Sharable
class FilterChain<M : HttpMessage> {
	private val filters = ArrayList<MessageHandler<in M>>()

	@JvmOverloads
	fun addFilter(filter: MessageHandler<in M>, priority: FilterPriority = FilterPriority.NORMAL) {
		// HIGHEST inserts at index 1, after the first filter. At least one filter must already be
		// present, or add throws IndexOutOfBoundsException.
		if (priority == FilterPriority.HIGHEST) filters.add(1, filter) else filters.add(filter)
	}

	fun applyFilters(msg: M, ctxt: HttpExchange, fctxt: FilterContext, ctx: ChannelHandlerContext): Boolean {
		// If an action was already chosen, no filter runs and nothing is sent.
		if (fctxt.handler != null) return false

		for (handler in filters) {
			handler.handle(msg, ctxt, fctxt)

			if (fctxt.message != null) {
				val requestHandler = DatabaseUtil.multiplexerOf(ctx)
				val channel = ctx.channel()

				requestHandler.sendResponse(channel, ctxt, fctxt.message!!, msg is HttpResponse)
				fctxt.checkMapsReferer(true, msg as? HttpResponse)
				return true
			}

			if (fctxt.handler != null) break
		}
		return false
	}
}
