/*
 * Stand-in for the native macOS bindings of the service (library "jservice"): the system proxy
 * settings, the browser auto-config files and the package install, kept in the folder the
 * `garvivel.system.dir` property names (by default the working folder's "system").
 */
package jni.com.xooloo.desktop.osx

import com.garvivel.app.exclusions.FirefoxProxyConfig
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Properties

class ServiceHelper : FirefoxProxyConfig() {
    private val folder: Path = Paths.get(System.getProperty("garvivel.system.dir", "system"))

    override fun setProxy(host: String?, port: Int, socksHost: String?, socksPort: Int) {
        val settings = Properties()
        if (host != null) {
            settings["http.host"] = host
            settings["http.port"] = port.toString()
        }
        if (socksHost != null) {
            settings["socks.host"] = socksHost
            settings["socks.port"] = socksPort.toString()
        }
        Files.createDirectories(folder)
        Files.newBufferedWriter(folder.resolve("proxy.properties")).use { settings.store(it, "system proxy") }
    }

    override fun writeProxyFiles(cfgPath: Path, jsPath: Path, name: String) {
        val firefox = Files.createDirectories(folder.resolve("firefox"))
        Files.move(cfgPath, firefox.resolve(name), StandardCopyOption.REPLACE_EXISTING)
        Files.move(jsPath, Files.createDirectories(firefox.resolve("pref")).resolve("autoconfig.js"),
            StandardCopyOption.REPLACE_EXISTING)
    }

    override fun setAutoConfig(name: String) {
        val firefox = folder.resolve("firefox")
        Files.deleteIfExists(firefox.resolve(name))
        Files.deleteIfExists(firefox.resolve("pref").resolve("autoconfig.js"))
    }

    /** keeps the package with its signature where the system's installer would take it */
    fun installPackage(updater: Path, signature: String) {
        val installs = Files.createDirectories(folder.resolve("installs"))
        Files.copy(updater, installs.resolve(updater.fileName), StandardCopyOption.REPLACE_EXISTING)
        Files.write(installs.resolve(updater.fileName.toString() + ".sig"), signature.toByteArray())
    }
}
