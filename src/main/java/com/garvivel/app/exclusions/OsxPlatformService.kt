/*
 * Supplies the macOS side of PlatformService with native helpers. An XPCService tracks running
 * apps and lists installed ones, and a ServiceHelper serves as the Firefox proxy hook and installs
 * update packages. Config maps are written as one flat JSON object of string values.
 */
package com.garvivel.app.exclusions

import com.garvivel.admin.sync.model.Device
import com.garvivel.app.profile.Branding
import com.garvivel.app.profile.SystemUserSource
import com.google.gson.stream.JsonWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import jni.com.xooloo.desktop.osx.ServiceHelper
import jni.com.xooloo.desktop.osx.Utils
import jni.com.xooloo.desktop.osx.XPCService

/**
 * XPCService also serves as the tracker, which subscribeApps relies on when it casts tracker back.
 */
class OsxPlatformService : PlatformService(XPCService()) {
    private val service: ServiceHelper = ServiceHelper()
    override val proxyConfig: FirefoxProxyConfig
        get() = service
    override val userSource: DataSource
        get() = SystemUserSource()

    override fun isAppAllowed(app: String, edition: Branding): Boolean {
        // An app is allowed when it is a listed system app or its id starts with "osx:" plus the
        // edition name; for an edition named Foo, both osx:Foo and osx:Foo.helper match.
        return AppExclusions.getSystemAppIds().contains(app) || app.startsWith("osx:" + edition.name)
    }

    override val hostName: String
        get() = Utils.getHostName() ?: ""
    override val hostIdentifier: String
        get() = Utils.getHostIdentifier()

    override fun getConfigPath(edition: Branding): Path {
        // The config path is the working directory, whatever the edition.
        return Paths.get(".")
    }

    override fun applyUpdate(updater: Path, signature: String) {
        service.installPackage(updater, signature)
    }

    override fun subscribeApps(handler: (Set<Device>) -> Unit) {
        (tracker as XPCService).fetchInstalledApplications(handler)
    }

    override fun writeConfig(data: Map<String, String>, dest: Path) {
        // The use block closes the writer after the JSON has been flushed, including when writing
        // throws.
        Files.newBufferedWriter(dest, StandardCharsets.UTF_8).use { w ->
            val jw = JsonWriter(w)
            jw.beginObject()
            for ((key, value) in data) {
                jw.name(key).value(value)
            }
            jw.endObject()
            jw.flush()
        }
    }
}
