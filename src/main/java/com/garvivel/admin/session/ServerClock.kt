/*
 * Clock whose now() returns NtpSync's corrected time. Building it starts a server sync in the
 * background.
 */
package com.garvivel.admin.session

import com.garvivel.ntp.NtpSync
import com.garvivel.schedule.Clock
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ServerClock : Clock {

    private val clock = NtpSync()

    init {
        startSync()
    }

    fun startSync() {
        // The launch does not wait for the sync, so now() may run before the sync completes.
        GlobalScope.launch {
            clock.syncWithServer()
        }
    }

    override fun now(): Long {
        return clock.correctedTime
    }
}
