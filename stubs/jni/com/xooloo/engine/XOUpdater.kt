/*
 * Stand-in for the native URL list engine's updater (library "jxol"): it asks the URL that the
 * garvivel.xol.update.uri property gives for a newer list (POST "list=<file name>"), takes the
 * reply's bytes, and swaps them in as the list file. Without the property there is nothing to
 * update.
 */
package jni.com.xooloo.engine

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object XOUpdater {
    private class Session(val list: XOFile.ListFile) {
        val reply = ByteArrayOutputStream()
    }

    private val handles = AtomicLong()
    private val sessions = ConcurrentHashMap<Long, Session>()

    @JvmStatic
    fun create(fileHandle: Long): Long {
        val list = XOFile.files[fileHandle] ?: return 0
        if (System.getProperty("garvivel.xol.update.uri") == null) return 0
        val handle = handles.incrementAndGet()
        sessions[handle] = Session(list)
        return handle
    }

    @JvmStatic
    fun destroy(handle: Long) {
        sessions.remove(handle)
    }

    @JvmStatic
    fun getDefaultUpdateURL(): String = System.getProperty("garvivel.xol.update.uri", "")

    @JvmStatic
    fun getRequestParameters(handle: Long): ByteArray? =
        sessions[handle]?.let { "list=${it.list.file.name}".toByteArray() }

    @JvmStatic
    fun step(handle: Long, buffer: ByteArray, length: Int): Boolean {
        val session = sessions[handle] ?: return false
        session.reply.write(buffer, 0, length)
        return true
    }

    /** 0 once the new list is in place, 2 when it could not be read */
    @JvmStatic
    fun apply(handle: Long): Int {
        val session = sessions[handle] ?: return 2
        val text = session.reply.toString(Charsets.UTF_8)
        val entries = try {
            XOFile.parse(text.lines())
        } catch (e: NumberFormatException) {
            return 2
        }
        val file = session.list.file
        val next = file.resolveSibling(file.name + ".new")
        next.writeText(text)
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        session.list.entries = entries
        return 0
    }
}
