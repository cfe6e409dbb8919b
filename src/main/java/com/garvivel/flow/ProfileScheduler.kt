/*
 * Keeps the time-managed apps of one profile in step with that profile's synced changes. On
 * construction it launches a coroutine that passes every list emitted by profile.updates to
 * applyEvents. Changes for other profiles are ignored. When an app's time settings or extra time
 * change, or the app is added or removed, its policy is replaced or cleared. If timing is running,
 * the app is stopped and saved at the current time.
 */
package com.garvivel.flow

import com.garvivel.cache.policy.AppStore
import com.garvivel.cache.policy.TimeManager
import com.garvivel.cache.policy.UsageReporter
import com.garvivel.schedule.Clock
import com.garvivel.data.model.ItemDelta
import com.garvivel.data.model.ManagedAppChange
import com.garvivel.data.model.Application
import com.garvivel.data.model.TimedEntity
import com.garvivel.base.profile.ProfileSession
import java.util.TimeZone
import kotlinx.coroutines.launch

class ProfileScheduler @JvmOverloads constructor(clock: Clock, val profile: ProfileSession, delegate: AppStore<Application>, reporter: UsageReporter<Application>? = null) : TimeManager<Application>(clock, delegate, reporter) {

    init {
        launch {
            profile.updates.collect {
                applyEvents(it)
            }
        }
    }

    override val timeZone: TimeZone get() {
        // The !! throws if the profile's settings are not loaded yet. The JVM default zone is
        // passed as the fallback.
        return profile.settings!!.profile.timeZoneOrDefault(TimeZone.getDefault())
    }

    private fun applyEvents(events: List<TimedEntity>) {
        for (change in events) {
            when (change) {
                is ManagedAppChange -> {
                    if (change.settings.identifier == profile.identifier) {
                        // Apply it
                        var n = change.new
                        // Read once before any policy is swapped, so the stop decision reflects
                        // the state when the change arrived.
                        val isRunning = isRunning
                        // Apps the manager does not know are ignored.
                        val app = getApp(n.identifier)
                        if (app != null) {

                            // Both branches act identically; any other kind of field change leaves
                            // the app's policy untouched.
                            if (change.hasChanged(TimeSettingsProperty)) {
                                app.policy = n
                                if (isRunning) {
                                    stopAndSave(app, nowCalendar)
                                }
                            } else if (change.hasChanged(ExtraTimeProperty)) {
                                app.policy = n
                                if (isRunning) {
                                    stopAndSave(app, nowCalendar)
                                }
                            }


                        }
                    }
                }
                is ItemDelta -> {
                    if (change.settings.identifier == profile.identifier) {

                        // Apply it
                        val now = nowCalendar
                        // One timestamp is shared, so every app in the delta is stopped and saved
                        // at the same moment.
                        val isRunning = isRunning

                        // A null added or removed list counts as empty.
                        for (app in change.added ?: emptyList()) {
                            val timeManagedApp = getApp(app.identifier)
                            if (timeManagedApp != null) {
                                timeManagedApp.policy = app
                                if (isRunning) {
                                    stopAndSave(timeManagedApp, now)
                                }
                            }
                        }

                        for (app in change.removed ?: emptyList()) {
                            val timeManagedApp = getApp(app.identifier)
                            if (timeManagedApp != null) {
                                // Clearing the policy leaves the app without a policy instead of
                                // removing it from the manager.
                                timeManagedApp.policy = null
                                if (isRunning) {
                                    stopAndSave(timeManagedApp, now)
                                }
                            }
                        }
                    }

                }
            }
        }
    }


}
