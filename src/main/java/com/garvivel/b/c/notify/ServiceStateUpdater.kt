package com.garvivel.b.c.notify

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.MessageDispatcher

/**
 * Adapts the session's updateServiceState into a function value usable as a (BodyReader,
 * RequestCallBack) handler.
 */
class ServiceStateUpdater internal constructor(
    private val receiver: UserSession
) : (BodyReader, MessageDispatcher.RequestCallBack) -> Unit {
    override fun invoke(reader: BodyReader, callBack: MessageDispatcher.RequestCallBack) =
        receiver.updateServiceState(reader, callBack)
}
