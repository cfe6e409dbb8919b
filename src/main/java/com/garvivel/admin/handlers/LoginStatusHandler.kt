/*
 * Extends LoginRequest so that an OK reply first refreshes the admin session through
 * controller.dispatcher. The status and body writer then go unchanged to LoginRequest.reply. Any
 * other status passes through without touching the session.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder as RequestCallBack
import com.garvivel.core.api.ResponseStatus
import com.garvivel.core.api.Writer2
import com.garvivel.admin.sync.model.Credentials
import com.garvivel.app.profile.SyncManager
import com.garvivel.account.login.LoginRequest

class LoginStatusHandler(
    private val controller: AdminSetup,
    responder: RequestCallBack<ResponseStatus>,
    credentials: Credentials,
    syncManager: SyncManager
) : LoginRequest(syncManager, responder, credentials) {

    override fun reply(status: ResponseStatus, action: (Writer2.() -> Unit)?) {
        if (status === ResponseStatus.OK) {
            controller.dispatcher.refreshSession(true)
        }
        super.reply(status, action)
    }
}
