/*
 * While policy is enabled, blocks download responses by setting a "denied.download" message, which
 * FilterChain sends in place of the response.
 */
package com.garvivel.app.restriction.handlers

import com.google.common.net.MediaType
import com.garvivel.app.profile.ProfileMigrator
import com.garvivel.app.restriction.FilterContext
import com.garvivel.server.http.HttpExchange
import com.garvivel.server.http.HttpUtils
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponse
import java.util.Locale

/**
 * @suppress
 */
class DownloadFilter : MessageHandler<HttpResponse> {
	/**
	 * {@inheritDoc}
	 */
	override fun handle(msg: HttpResponse, ctxt: HttpExchange, fctxt: FilterContext) {
		if (fctxt.isPolicyEnabled) {
			val response = msg

			val type = HttpUtils.parseContentType(response, null)

			// Because && binds tighter than ||, this reads as (parsed type is octet-stream) or
			// (any Content-Disposition value contains "attachment", ignoring case). An attachment
			// header therefore blocks even when no content type parses.
			val block = type != null &&
				type.`is`(MediaType.OCTET_STREAM) ||
				response.headers().getAll(HttpHeaderNames.CONTENT_DISPOSITION)
				.any { it.lowercase(Locale.US).contains("attachment") }

			if (block) {
				fctxt.message = ProfileMigrator(
					"denied.download", "Download denied", "Download denied",
				)
			}
		}
	}
}
