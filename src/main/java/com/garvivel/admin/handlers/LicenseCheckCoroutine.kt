/*
 * run calls the LoginStatusHandler's execute once and returns when it does.
 */
package com.garvivel.admin.handlers

class LicenseCheckCoroutine(private val handler: LoginStatusHandler) {

    suspend fun run() {
        handler.execute()
    }
}
