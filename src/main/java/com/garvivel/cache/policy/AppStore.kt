package com.garvivel.cache.policy

import com.garvivel.kill.AppInfo
import com.garvivel.kill.Restriction
import java.util.Calendar

/**
 * What a TimeManager asks of the rules of the applications it times.
 */
interface AppStore<T : AppInfo> {
    /** an application starts being timed */
    fun register(appID: String, timer: ApplicationTimer<T>)

    /** an application stopped; [info] holds its rules */
    fun save(appID: String, info: T?)

    /** the warnings and the stop to plan for an application under [restriction] */
    fun notificationsFor(timer: ApplicationTimer<T>, restriction: Restriction?): List<TimedAction>

    /** the seconds the application already ran on the day of [now] */
    fun dailyLimit(info: T, now: Calendar): Int
}
