package com.garvivel.app.restriction.handlers

import com.garvivel.app.restriction.FilterAction
import com.garvivel.app.restriction.FilterContext
import com.garvivel.server.http.HttpExchange
import io.netty.handler.codec.http.HttpRequest

/**
 * A filter to verify tracked device activation
 */
class ActivationFilter : MessageHandler<HttpRequest> {

	override fun handle(msg: HttpRequest, ctxt: HttpExchange, fctxt: FilterContext) {
		// Device is inactive so stop filtering
		if (!fctxt.hasPolicy) {
			// Setting handler makes FilterChain skip every later filter.
			fctxt.handler = FilterAction.DISABLED
		}
	}

}
