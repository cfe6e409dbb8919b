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
        val license = fctxt.serverContext.licenseState().current().value as License
        val status = license.status
        // Valid and trial licenses pass and an expired one turns filtering off. Any other status
        // throws, so the request fails.
        when (status) {
            LicenseStatus.VALID, LicenseStatus.TRIAL -> return
            LicenseStatus.EXPIRED -> {
                fctxt.handler = FilterAction.DISABLED
                return
            }
            else -> throw IllegalStateException("Unhandled license status=$status")
        }
    }
}
