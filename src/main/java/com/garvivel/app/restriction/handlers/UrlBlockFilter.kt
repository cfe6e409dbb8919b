/*
 * Decides for each request whether a URL is whitelisted, blocked or left alone, and writes the
 * outcome to the filter context. The whitelist is checked first. In child mode anything not
 * validly whitelisted is blocked. Otherwise a blacklist match blocks only when the context's
 * categories match it.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.app.profile.ProfileMigrator
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.restriction.FilterAction
import com.garvivel.app.restriction.FilterContext
import com.garvivel.cache.CategorySet
import com.garvivel.cache.XolFile
import com.garvivel.data.model.WebFilterMode
import com.garvivel.server.http.HttpExchange
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpRequest
import java.net.URI

class UrlBlockFilter : MessageHandler<HttpRequest> {

	/**
	 * Stores the block message on the filter context.
	 * Title and message are only passed for CONNECT requests outside of child mode.
	 */
	private fun sendBlockPage(context: HttpExchange, fctxt: FilterContext, text: String, title: String?, message: String?) {
		ServiceLogger.log.trace("Acme filter: block request to {}", context.uri)

		fctxt.message = if (context.isConnect && fctxt.mode !== WebFilterMode.Child)
			ProfileMigrator(text, title, message)
		else
			ProfileMigrator(text)
	}

	private fun matchUrl(uri: URI?, file: XolFile?): CategorySet? {
		return file?.matchUrl(uri!!.toASCIIString().substringAfter("://"))
	}

	override fun handle(msg: HttpRequest, ctxt: HttpExchange, fctxt: FilterContext) {
		val req = msg as HttpRequest
		// In disabled mode the filter records neither a handler nor a message.
		if (fctxt.mode === WebFilterMode.Disabled) return
		val uri = ctxt.uri
		val bckts = fctxt.library
		var matched = matchUrl(uri, bckts.whiteList)
		if (matched?.isValid == true) {
			fctxt.handler = FilterAction.WHITELIST
			return
		}
		// This is reached only when the whitelist did not give a valid match.
		if (fctxt.mode === WebFilterMode.Child) {
			sendBlockPage(ctxt, fctxt, "filtered.child", null, null)
			return
		}
		matched = matchUrl(uri, bckts.blackList)
		if (matched != null) {
			val blockingCats = fctxt.categories
			if (blockingCats.matchesCategories(matched)) {
				sendBlockPage(ctxt, fctxt, "filtered", "title", "message")
				return
			}
			// A blacklist match that is valid but whose categories are not blocked is treated as
			// whitelisted.
			if (matched.isValid) {
				fctxt.handler = FilterAction.WHITELIST
			}
		}
	}

}
