/*
 * Wraps one Application and assigns each given value to its matching property; every setter except
 * setBlocked accepts null.
 */
package com.garvivel.data.model

import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.kill.TimeSettings

class ApplicationUpdater(
    private val item: Application
) {

    fun setDisplayName(name: String?) {
        item.displayName = name
    }

    fun setBlocked(blocked: Boolean) {
        item.blocked = blocked
    }

    fun setTimeSettings(value: TimeSettings?) {
        item.timeSettings = value
    }

    fun setExtraTime(value: ExtraTime?) {
        item.extraTime = value
    }

}
