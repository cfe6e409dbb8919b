/*
 * run calls the ProfilesRequest's execute once and returns when it does.
 */
package com.garvivel.admin.handlers

import com.garvivel.account.login.ProfilesRequest

internal class ProfileRefreshCoroutine(private val handler: ProfilesRequest) {

    suspend fun run() {
        handler.execute()
    }
}
