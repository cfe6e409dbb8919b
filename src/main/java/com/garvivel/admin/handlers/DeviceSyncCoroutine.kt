/*
 * run calls the ResendRequest's execute once and returns when it does.
 */
package com.garvivel.admin.handlers

class DeviceSyncCoroutine(private val handler: ResendRequest) {

    suspend fun run() {
        handler.execute()
    }
}
