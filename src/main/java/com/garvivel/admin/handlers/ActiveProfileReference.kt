/*
 * Function object that lets an ActiveProfileService serve as a bodyless request handler by
 * forwarding each reply to getActiveProfile.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus

internal class ActiveProfileReference(private val receiver: ActiveProfileService) :
        (Responder<ResponseStatus>) -> Unit {

    override fun invoke(reply: Responder<ResponseStatus>) {
        ActiveProfileService.getActiveProfile(receiver, reply)
    }
}
