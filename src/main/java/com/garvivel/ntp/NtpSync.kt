/*
 * Keeps an offset from NTP that turns ElapsedClock readings into corrected wall time, and falls
 * back to the system clock while no offset is held. syncWithServer runs NtpProbe on the IO
 * dispatcher and replaces the offset after each successful query.
 */
package com.garvivel.ntp

import com.garvivel.clock.ElapsedClock
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NtpSync {

    private var syncing = false
    private var offset = 0L
    private var lastSyncTime = 0L

    val correctedTime: Long
        get() = if (offset != 0L) offset + ElapsedClock.elapsedMillis() else System.currentTimeMillis()

    suspend fun syncWithServer(): Boolean {
        // A call made while another sync is still running returns false without sending a query.
        if (syncing) {
            return false
        }
        if (offset == 0L || ElapsedClock.elapsedMillis() - lastSyncTime > TimeUnit.HOURS.toMillis(3)) {
            syncing = true
            return try {
                val probe = NtpProbe()
                NtpLog.logger().debug("Sending NTP request")
                val success = withContext(Dispatchers.IO) {
                    probe.query(System.getProperty("garvivel.ntp.host", "pool.ntp.org"), 10000)
                }
                if (success) {
                    // This is serverTime minus the elapsed reading at arrival, so adding any later
                    // elapsed reading gives the current corrected time.
                    val newOffset = probe.serverTime - probe.receiveTime
                    val hasChanged = Math.abs(newOffset - offset) > 10000
                    offset = newOffset
                    lastSyncTime = ElapsedClock.elapsedMillis()
                    NtpLog.logger().debug("NTP time delta: {} at {}", System.currentTimeMillis() - correctedTime, Date(correctedTime))
                    // The result is true only when the offset moved by more than 10000 ms.
                    hasChanged
                } else {
                    false
                }

            } finally {
                syncing = false
            }
        }
        return false
    }

}
