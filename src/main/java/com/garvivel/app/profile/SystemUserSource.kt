/*
 * Exposes other system users through the native SystemUsers binding. getAccounts turns the native
 * user map into SystemUser objects, and readFile returns a user's picture as PNG bytes. The
 * companion reads build metadata from the running jar's manifest, or from manifest.properties when
 * the classes run from a directory.
 */
package com.garvivel.app.profile

import com.garvivel.database.DatabaseUtil
import com.garvivel.app.exclusions.DataSource
import com.garvivel.server.CoreLogger
import com.garvivel.admin.sync.model.SystemUser
import jni.com.xooloo.desktop.osx.SystemUsers
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.util.HashMap
import java.util.Properties
import java.util.jar.JarFile

/**
 * An external datasource used for reading information about other system users (osx only).
 */
open class SystemUserSource : DataSource {

    override fun getUsers(): Map<String, String> = SystemUsers.getUsers()

    override fun getAccounts(): List<SystemUser> {
            val users = getUsers()
            val ret = ArrayList<SystemUser>(users.size)
            val it = users.entries.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                // Each map key becomes the first SystemUser argument and its value the second, in
                // the map's iteration order.
                ret.add(SystemUser(entry.key, entry.value))
            }
            return ret
        }

    override fun readFile(userIdentifier: String): ByteArray {
        return SystemUsers.getUserPicturePNG(userIdentifier)
    }

    companion object {

        /**
         * The relative path resolves against the working directory. A key absent from the file is
         * left out, as in the jar's manifest.
         */
        private fun readDevProperties(vararg keys: String): Map<String, String> {
            val file = Paths.get("manifest.properties")
            val properties = Properties()
            // A missing file throws an IOException, which AbstractEdition turns into an
            // IllegalStateException.
            Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader -> properties.load(reader) }
            val ret = HashMap<String, String>()
            for (key in keys) {
                val value = properties.getProperty(key)?.trim()
                if (value != null && DatabaseUtil.isNotEmpty(value)) {
                    ret[key] = value
                }
            }
            return ret
        }

        @JvmStatic
        fun readManifestValues(vararg keys: String): Pair<Map<String, String>, Boolean> {
            val jarFileUri =
                AbstractEdition::class.java.protectionDomain.codeSource.location ?: throw IllegalStateException("Code file not found, but required to work in this mode")
            val manifestPath = Paths.get(jarFileUri.toURI())
            if (Files.isDirectory(manifestPath)) {
                CoreLogger.log.info("Dev mode detected. Loading devenv !")
                // The Boolean in the pair is true only in this directory mode.
                return Pair(readDevProperties(*keys), true)
            }

            val jar = JarFile(manifestPath.toFile())
            val mf = jar.manifest
            // The manifest is fetched before the jar is closed, and its attributes are then read
            // from that object.
            jar.close()
            val mainAttributes = mf.mainAttributes
            val ret = HashMap<String, String>()
            for (key in keys) {
                // Values are trimmed and dropped when DatabaseUtil.isNotEmpty rejects them. So
                // "Build: 42 " yields "42", and a blank or absent key is left out of the map.
                val value = mainAttributes.getValue(key)?.trim()
                if (value != null && DatabaseUtil.isNotEmpty(value)) {
                    ret[key] = value
                }
            }
            return Pair(ret, false)
        }
    }

}
