/*
 * Writes a reported set of devices into the installed-apps cache, adding each one that has a
 * non-empty identifier and display name, all under one shared timestamp. When name collection is
 * on, it then removes the cache keys that the filter below picks. A failed insert or removal is
 * logged, and the loop carries on with the rest.
 */
package com.garvivel.app.cache

import com.garvivel.admin.sync.model.Device
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.exclusions.PlatformService
import java.sql.SQLException

internal class PackageSyncAction(
    private val collectNames: Boolean,
    private val store: InstalledAppsCache,
    private val timestamp: Long
) : (Set<Device>) -> Unit {
    override fun invoke(apps: Set<Device>) {
        // The set is built only when the removal pass will run; otherwise it stays null, which the
        // non-null assertion in the filter relies on.
        val packages = if (collectNames) HashSet<String>() else null

        for (app in apps) {
            val pattern = app.identifier
            val displayName = app.displayName
            if (pattern.isNullOrEmpty() || displayName.isNullOrEmpty()) continue
            try {
                store.addApp(pattern, timestamp, displayName, app.level)
            } catch (e: SQLException) {
                ServiceLogger.log.warn("package insertion failed", e)
            }

            // The identifier still counts as reported when its insertion threw, so a failed insert
            // does not make it a removal candidate below.
            packages?.add(pattern)
        }

        if (!collectNames) return
        // Removed: non-win32 apps that were not reported, and any app the platform allows
        val missing = store.apps!!.keys
            .toTypedArray()
            .asSequence()
            .filter {
                (!it.startsWith("win32:") && !packages!!.contains(it)) || PlatformService.instance.isAppAllowed(
                    it,
                    store.edition
                )
            }

        // The keys were copied into an array before filtering, so removeApp runs over that copy
        // rather than over the live key set.
        for (appId in missing) {
            try {
                store.removeApp(appId, timestamp)
            } catch (e: SQLException) {
                ServiceLogger.log.warn("package removal failed", e)
            }
        }
    }
}
