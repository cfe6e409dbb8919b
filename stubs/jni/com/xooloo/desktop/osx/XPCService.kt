/*
 * Stand-in for the native macOS bindings of the service (library "jservice"): the session's user
 * (the `garvivel.session.user` property, or the user the service runs as), the installed
 * applications of this machine (its desktop entries) and the stop of a running one (its processes
 * end). Application ids are "osx:" and the program's name.
 */
package jni.com.xooloo.desktop.osx

import com.garvivel.admin.sync.model.Device
import com.garvivel.app.exclusions.ApplicationTracker
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.streams.toList

class XPCService : ApplicationTracker() {

    init {
        // the user of this machine's session: the one the service runs for
        onSessionChange(System.getProperty("garvivel.session.user", System.getProperty("user.name")))
    }

    /** hands the installed applications to the handler */
    fun fetchInstalledApplications(handler: (Set<Device>) -> Unit) {
        val folder = Paths.get(System.getProperty("garvivel.applications.dir", "/usr/share/applications"))
        val entries = if (Files.isDirectory(folder)) Files.list(folder).use { it.toList() } else emptyList<Path>()
        val apps = HashSet<Device>()
        for (entry in entries.filter { it.toString().endsWith(".desktop") }) {
            val lines = Files.readAllLines(entry)
            val exec = lines.firstOrNull { it.startsWith("Exec=") }?.removePrefix("Exec=")?.trim() ?: continue
            val program = Paths.get(exec.substringBefore(' ')).fileName.toString()
            val name = lines.firstOrNull { it.startsWith("Name=") }?.removePrefix("Name=")?.trim() ?: program
            apps.add(Device("osx:$program", name))
        }
        handler(apps)
    }

    /** ends the processes of the application that run for the user */
    override fun doRequestStop(appId: String?, user: String?) {
        val program = appId?.removePrefix("osx:") ?: return
        ProcessHandle.allProcesses()
            .filter { p -> p.info().command().map { Paths.get(it).fileName.toString() == program }.orElse(false) }
            .filter { p -> user == null || p.info().user().map { it == user }.orElse(false) }
            .forEach { it.destroy() }
    }
}
