/*
 * Three callbacks: a veto before a launch, then notices after the start and after the stop; the
 * stop notice carries no session.
 */
package com.garvivel.app.exclusions

/**
 * Hears the launches and exits of applications that the platform sees.
 */
interface ApplicationEventListener {
    /** whether the launch may go on */
    fun shouldStartApplication(appID: String, session: String?, user: String): Boolean

    fun didStartApplication(appID: String, session: String?, user: String)

    fun didStopApplication(appID: String, user: String)
}
