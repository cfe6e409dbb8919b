package com.garvivel.admin.handlers

import com.garvivel.desktop.admin.MessageDispatcher
import com.garvivel.core.api.ResponseStatus

internal class ActiveProfileReference(private val receiver: ActiveProfileService) :
        (MessageDispatcher.RequestCallBack<ResponseStatus>) -> Unit {

    override fun invoke(reply: MessageDispatcher.RequestCallBack<ResponseStatus>) {
        ActiveProfileService.getActiveProfile(receiver, reply)
    }
}
