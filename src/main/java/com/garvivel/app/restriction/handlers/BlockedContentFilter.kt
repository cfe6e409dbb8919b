/*
 * Replaces the request with a "filtered" message when ContentPolicy lists the exchange's host as
 * blocked. FilterChain then sends that message and runs no further filters.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.app.profile.ProfileMigrator
import com.garvivel.app.restriction.FilterContext
import com.garvivel.server.http.HttpExchange
import com.garvivel.server.policy.ContentPolicy
import io.netty.handler.codec.http.HttpRequest

class BlockedContentFilter : MessageHandler<HttpRequest> {
	override fun handle(msg: HttpRequest, ctxt: HttpExchange, fctxt: FilterContext) {
		if (ContentPolicy.isBlockedHost(ctxt.host)) {
			fctxt.message = ProfileMigrator("filtered")
		}
	}
}
