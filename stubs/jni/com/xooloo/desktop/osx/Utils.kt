/*
 * Stand-in for the native macOS bindings of the service (library "jservice"): the host's name and
 * a stable identifier of this machine, read from the system.
 */
package jni.com.xooloo.desktop.osx

import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

object Utils {
    @JvmStatic
    fun getHostName(): String? = try {
        InetAddress.getLocalHost().hostName
    } catch (e: Exception) {
        null
    }

    /** the machine id of the system, or a name-based id of the host when there is none */
    @JvmStatic
    fun getHostIdentifier(): String {
        val machineId = Paths.get("/etc/machine-id")
        if (Files.isReadable(machineId)) {
            val id = String(Files.readAllBytes(machineId)).trim()
            if (id.isNotEmpty()) return id
        }
        return UUID.nameUUIDFromBytes((getHostName() ?: "").toByteArray()).toString()
    }
}
