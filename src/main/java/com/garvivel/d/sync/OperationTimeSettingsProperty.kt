package com.garvivel.d.sync

import com.garvivel.data.model.Profile
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reflective reference to Profile.timeSettings; the signature names TimeSettings as the return
 * type.
 */
internal object OperationTimeSettingsProperty : PropertyReference1Impl(Profile::class.java, "timeSettings", "getTimeSettings()Lcom/garvivel/base/time/model/TimeSettings;", 0) {
    override fun get(receiver: Any?): Any? {
        // Throws ClassCastException if the receiver is not a Profile.
        return (receiver as Profile).timeSettings
    }
}
