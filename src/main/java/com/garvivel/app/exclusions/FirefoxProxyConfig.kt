/*
 * Applies Firefox proxy settings through hooks that subclasses supply. With settings, it sets the
 * main and secondary host and port and has PrefsWriter fill two temporary files. It then hands
 * those files to writeProxyFiles under the fixed name digitalcoach.cfg, and an IOException along
 * the way is only logged. With null settings, it clears the proxy with null hosts and zero ports,
 * then calls setAutoConfig with the same name.
 */
package com.garvivel.app.exclusions

import com.garvivel.app.profile.ServiceLogger
import com.garvivel.core.proxy.PrefsWriter
import com.garvivel.core.proxy.ProxySettings
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

abstract class FirefoxProxyConfig {
    protected abstract fun setProxy(host: String?, port: Int, socksHost: String?, socksPort: Int)
    protected abstract fun writeProxyFiles(cfgPath: Path, jsPath: Path, name: String)
    protected abstract fun setAutoConfig(name: String)

    fun applyConfig(cfg: ProxySettings?) {
        if (cfg != null) {
            setProxy(cfg.host, cfg.port, cfg.secondaryHost, cfg.secondaryPort)
            try {
                val cfgTempPath = Files.createTempFile("ffprx", "cfg")
                val jsTempPath = Files.createTempFile("ffprx", "js")
                PrefsWriter.writeFirefoxConfig(cfgTempPath, jsTempPath, "digitalcoach.cfg")
                writeProxyFiles(cfgTempPath, jsTempPath, "digitalcoach.cfg")
            } catch (e: IOException) {
                ServiceLogger.log.warn("Firefox proxy setting failed", e)
            }
        } else {
            setProxy(null, 0, null, 0)
            setAutoConfig("digitalcoach.cfg")
        }
    }
}
