package com.garvivel.flow

import com.garvivel.data.model.Profile
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to Profile.timeSettings, passed to hasChanged to detect time settings edits.
 */
internal object TimeSettingsProperty : PropertyReference1Impl(Profile::class.java, "timeSettings", "getTimeSettings()Lcom/garvivel/base/time/model/TimeSettings;", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as Profile).timeSettings
    }
}
