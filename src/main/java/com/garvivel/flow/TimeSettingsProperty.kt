package com.garvivel.flow

import com.garvivel.data.model.Application
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to Application.timeSettings, passed to hasChanged to detect time settings edits.
 */
internal object TimeSettingsProperty : PropertyReference1Impl(Application::class.java, "timeSettings", "getTimeSettings()Lcom/garvivel/base/time/model/TimeSettings;", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as Application).timeSettings
    }
}
