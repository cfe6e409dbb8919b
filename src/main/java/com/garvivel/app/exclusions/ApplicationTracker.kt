/*
 * Tracks which apps are running for which user and whether the machine is usable, driven by
 * platform callbacks. Start and stop callbacks ask and notify an optional listener. Sessions are
 * counted in a concurrent multiset, so two starts of the same app for the same user need two stops
 * before it drops out. Sleep, lock and session events set three flags, and activeFlow publishes
 * true only while none of them is set. sessionUserFlow carries the last session user, and
 * subclasses supply doRequestStop.
 */
package com.garvivel.app.exclusions

import com.google.common.collect.ConcurrentHashMultiset
import com.google.common.collect.Multiset
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.database.DatabaseUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import proguard.annotation.Keep
import proguard.annotation.KeepName

abstract class ApplicationTracker {
    private val sessionUser = MutableStateFlow(null as String?)
    private val sessions: Multiset<AppSession> = ConcurrentHashMultiset.create()

    private var listener: ApplicationEventListener? = null

    /**
     * Created on first access, taking its starting value from the three flags at that moment.
     */
    private val activeState by lazy { MutableStateFlow(isAvailable()) }
    private var systemSleeping = false
    private var screenSleeping = false
    private var screenLocked = false

    val sessionUserFlow: StateFlow<String?>
        get() = sessionUser.asStateFlow()

    val runningApps: Collection<AppSession>
        get() = sessions

    fun setListener(listener: ApplicationEventListener?) {
        this.listener = listener
    }

    @Keep
    @KeepName
    protected open fun shouldStartApplication(appId: String, sessionId: String?, user: String): Boolean {
        val l = listener
        return l?.shouldStartApplication(
            appId,
            sessionId,
            user
        ) ?: true
    }

    @Keep
    @KeepName
    protected open fun didStartApplication(appId: String, sessionId: String?, user: String) {
        val session = AppSession(appId, sessionId, user)
        sessions.add(session)
        val l = listener
        l?.didStartApplication(
            appId, sessionId, user
        )
    }

    @Keep
    @KeepName
    protected open fun didStopApplication(appId: String, user: String) {
        val session = AppSession(appId, null, user)
        // The listener hears of a stop only when a matching session was counted; the null session
        // id does not matter, because equality ignores it.
        if (sessions.remove(session)) {
            val l = listener
            l?.didStopApplication(appId, user)
        }
    }

    abstract fun doRequestStop(appId: String?, user: String?)

    private fun isAvailable() = !(systemSleeping || screenSleeping || screenLocked)

    val activeFlow: StateFlow<Boolean>
        get() = activeState.asStateFlow()


    private fun publishActiveState() {
        activeState.value = isAvailable()
    }

    @Keep
    @KeepName
    fun onSessionChange(user: String) {
        if (DatabaseUtil.isNotEmpty(user)) {
            systemSleeping = false
            // The chained assignments pass false along, so all three flags end up false, and the
            // machine is published as active for the new user.
            screenLocked = systemSleeping
            screenSleeping = screenLocked
            publishActiveState()
        }
        ServiceLogger.log.info("Session change event: '{}'", user)
        // An empty user is still published, but it leaves the sleep and lock flags as they were.
        sessionUser.value = user
    }

    @Keep
    @KeepName
    fun onScreenSleepEvent(sleeping: Boolean) {
        ServiceLogger.log.info("Screen sleep: {}", sleeping)
        screenSleeping = sleeping
        publishActiveState()
    }

    @Keep
    @KeepName
    fun onScreenLockedEvent(locked: Boolean) {
        ServiceLogger.log.info("Screen locked: {}", locked)
        screenLocked = locked
        publishActiveState()
    }

    @Keep
    @KeepName
    fun onSystemSleepEvent(sleeping: Boolean) {
        ServiceLogger.log.info("System sleep: {}", sleeping)
        systemSleeping = sleeping
        publishActiveState()
    }
}
