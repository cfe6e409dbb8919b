package com.garvivel.flow

import com.garvivel.data.model.Application
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to Application.extraTime, passed to hasChanged to detect extra time edits.
 */
internal object ExtraTimeProperty : PropertyReference1Impl(Application::class.java, "extraTime", "getExtraTime()Lcom/garvivel/base/time/model/ExtraTime;", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as Application).extraTime
    }
}
