/*
 * Defines the platform layer behind one shared instance. Session user, activity, listener,
 * running-app and stop calls are passed to the ApplicationTracker that the subclass hands to the
 * constructor. All other members are left to the subclass. The companion loads the jservice native
 * library and then builds the instance, which is an OsxPlatformService.
 */
package com.garvivel.app.exclusions

import com.garvivel.admin.sync.model.Device
import com.garvivel.app.profile.Branding
import com.garvivel.clock.NativeLibraryLoader
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.StateFlow

abstract class PlatformService protected constructor(
    protected val tracker: ApplicationTracker
) {
    abstract val proxyConfig: FirefoxProxyConfig

    val sessionUserFlow: StateFlow<String?>
        get() = tracker.sessionUserFlow

    val activeFlow: StateFlow<Boolean>
        get() = tracker.activeFlow

    fun setListener(listener: ApplicationEventListener?) {
        tracker.setListener(listener)
    }

    /**
     * This is the tracker's live multiset rather than a copy, so an app started twice for one user
     * shows up twice.
     */
    val runningApplications: Collection<AppSession>
        get() = tracker.runningApps

    fun requestStop(identifier: String, user: String) {
        tracker.doRequestStop(identifier, user)
    }

    abstract fun isAppAllowed(app: String, edition: Branding): Boolean
    abstract fun subscribeApps(handler: (Set<Device>) -> Unit)
    abstract fun writeConfig(data: Map<String, String>, dest: Path)
    abstract val userSource: DataSource
    abstract val hostName: String
    abstract val hostIdentifier: String
    abstract fun getConfigPath(edition: Branding): Path
    abstract fun applyUpdate(updater: Path, signature: String)

    companion object {
        init {
            // This init block comes before the instance field, so the library is loaded before
            // OsxPlatformService is constructed.
            NativeLibraryLoader.loadLibrary("jservice", true)
        }

        @JvmField
        val instance: PlatformService = OsxPlatformService()

        /**
         * The folder the edition keeps its data under: the system's application support folder,
         * or the one the `garvivel.support.dir` property names.
         */
        @JvmStatic
        fun getApplicationSupportDirectory(edition: Branding): Path =
            Paths.get(System.getProperty("garvivel.support.dir", "/Library/Application Support"), edition.name)
    }
}
