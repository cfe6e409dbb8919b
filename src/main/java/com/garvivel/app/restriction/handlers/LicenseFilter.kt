/*
 * Decides from the license currently held by the database's license observable whether filtering
 * continues. Any status other than PREMIUM, REGULATORY or INVALID throws IllegalStateException out
 * of the filter chain.
 */
package com.garvivel.app.restriction.handlers

import com.garvivel.admin.sync.model.License
import com.garvivel.admin.sync.model.LicenseStatus
import com.garvivel.app.restriction.FilterAction
import com.garvivel.app.restriction.FilterContext
import com.garvivel.server.http.HttpExchange
import io.netty.handler.codec.http.HttpRequest

/**
 * @suppress
 */
class LicenseFilter : MessageHandler<HttpRequest> {
    /**
     * {@inheritDoc}
     */
    override fun handle(msg: HttpRequest, ctxt: HttpExchange, fctxt: FilterContext) {
        // The value is read on every request, so a license change takes effect from the next
        // request.
        val license: License = fctxt.serverContext.database.observeLicense().value
        val status = license.status
        // Premium licenses, trials included, and regulatory ones pass, and an invalid one turns
        // filtering off.
        when (status) {
            LicenseStatus.PREMIUM, LicenseStatus.REGULATORY -> return
            LicenseStatus.INVALID -> {
                // DISABLED makes FilterChain stop before any later filter runs.
                fctxt.handler = FilterAction.DISABLED
                return
            }
            else -> throw IllegalStateException("Unhandled license status=$status")
        }
    }
}
