/*
 * run calls the BatchRequestHandler's execute once and returns when it does.
 */
package com.garvivel.admin.handlers

import com.garvivel.account.login.BatchRequestHandler

internal class InitialSyncCoroutine(private val handler: BatchRequestHandler) {

    suspend fun run() {
        handler.execute()
    }
}
