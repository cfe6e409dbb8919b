package com.garvivel.app.cache

import com.garvivel.data.model.ServiceLookup

object AppIdentifiers {
    @JvmStatic
    fun isSupportedApp(appID: String): Boolean =
        ServiceLookup.isServiceUid(appID)
}
