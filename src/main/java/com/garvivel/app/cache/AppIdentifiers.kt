/*
 * Answers whether an app identifier is supported by passing it to ServiceUids.isServiceUid.
 */
package com.garvivel.app.cache

import com.garvivel.data.model.ServiceUids

object AppIdentifiers {
    @JvmStatic
    fun isSupportedApp(appID: String): Boolean =
        ServiceUids.isServiceUid(appID)
}
