package com.garvivel.account.login

import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.core.api.Writer2 as BodyWriter
import com.garvivel.admin.sync.model.Notice
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.HttpErrorException
import com.garvivel.http.ServiceResult
import java.io.IOException

abstract class RestHandler(
    ctxt: SyncManager,
    private val handler: Responder<ResponseStatus>
) {
    protected val context: SyncManager = ctxt

    abstract fun buildRequest(): ApiRequest
    suspend fun execute() {
        context.sender.requestData(buildRequest())
            .onSuccess {
                // Failures thrown by handle are caught here and answered with INTERNAL_ERROR; they
                // never reach the request-failure blocks below.
                runCatching {
                    handle(it)
                }.onFailure {
                    handler.replyText(ResponseStatus.INTERNAL_ERROR, it.message)
                }
            }.onFailure {
                if (it is HttpErrorException) {
                    val error = it.error
                    // Fields are written in this order: severity, kind code, message, detail. The
                    // reader must consume them in the same order.
                    val notice = Notice(it.statusCode, error.result, error.message, error.extra)
                    reply(ResponseStatus.WEB_SERVICE_ERROR) {
                        writeInt(notice.severity)
                            .writeInt(notice.code.code)
                            .writeString(notice.message)
                            .writeString(notice.detail)
                    }
                }
            }.onFailure {
                // a web service error got its reply above
                if (it is HttpErrorException) return@onFailure
                if (it is IOException) {
                    handler.replyText(ResponseStatus.NETWORK_ERROR, it.message)
                } else {
                    ServiceLogger.log.error("Rest service handling error", it)
                    handler.replyText(ResponseStatus.INTERNAL_ERROR, it.message)
                }
            }
    }

    /**
     * By default the result is ignored and OK is sent with no body. Overrides can call super to
     * send that reply.
     */
    open suspend fun handle(result: ServiceResult) {
        replyOk(null)
    }

    protected fun replyOk(function: (BodyWriter.() -> Unit)?) {
        reply(ResponseStatus.OK, function)
    }

    protected fun reply(status: ResponseStatus, message: String?) {
        handler.replyText(status, message)
    }

    protected open fun reply(status: ResponseStatus, function: (BodyWriter.() -> Unit)?) {
        handler.replyStatus(status, function)
    }
}
