package com.garvivel.data.model

import com.garvivel.kill.TimeSettings

class ApplicationUpdater(
    private val item: Profile
) {

    fun setDisplayName(name: String?) {
        item.identifier2 = name
    }

    fun setBlocked(blocked: Boolean) {
        // The blocked flag is kept in isEnabled, and ProfileStore writes isEnabled to the
        // "blocked" column.
        item.isEnabled = blocked
    }

    fun setTimeSettings(value: TimeSettings) {
        item.items = value
    }

}
