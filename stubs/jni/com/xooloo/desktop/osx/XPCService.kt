/*
 * Stand-in for the native macOS bindings of the service (library "jservice"): the session's user
 * (the `garvivel.session.user` property, or the user the service runs as), the installed
 * applications of this machine (its desktop entries), their launches and exits (seen in the
 * process table each second; a refused launch's process is ended) and the stop of a running one
 * (its processes end). Application ids are "osx:" and the program's name.
 */
package jni.com.xooloo.desktop.osx

import com.garvivel.admin.sync.model.Device
import com.garvivel.app.exclusions.ApplicationTracker
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread
import kotlin.streams.toList

class XPCService : ApplicationTracker() {

    /** the installed applications running at the last look at the process table, by app id and user, with their names */
    private var running = HashMap<Pair<String, String>, String>()

    init {
        // the user of this machine's session: the one the service runs for
        onSessionChange(System.getProperty("garvivel.session.user", System.getProperty("user.name")))
        thread(isDaemon = true, name = "process-table") {
            while (true) {
                watchProcesses()
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Compares the process table with the last look, as the OS reports launches and exits: a new
     * application's launch is asked about first, and its process ended when refused.
     */
    private fun watchProcesses() {
        var names = emptyMap<String, String>()
        fetchInstalledApplications { apps -> names = apps.associate { it.identifier to it.displayName } }
        val now = HashMap<Pair<String, String>, String>()
        ProcessHandle.allProcesses().forEach { p ->
            val appId = p.info().command().map { "osx:" + Paths.get(it).fileName }.orElse("")
            val name = names[appId] ?: return@forEach
            val key = appId to (p.info().user().orElse(null) ?: return@forEach)
            if (key in running || key in now) now[key] = name
            else if (shouldStartApplication(appId, name, key.second)) {
                didStartApplication(appId, name, key.second)
                now[key] = name
            } else p.destroy()
        }
        for (key in running.keys - now.keys) didStopApplication(key.first, key.second)
        running = now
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
