package com.garvivel.d.sync

import com.garvivel.data.model.Application
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to Application.timeSettings; the signature names TimeSettings as the return
 * type.
 */
internal object OperationTimeSettingsAccessor : PropertyReference1Impl(Application::class.java, "timeSettings", "getTimeSettings()Lcom/garvivel/base/time/model/TimeSettings;", 0) {
    override fun get(receiver: Any?): Any? {
        // Throws ClassCastException if the receiver is not an Application.
        return (receiver as Application).timeSettings
    }
}
