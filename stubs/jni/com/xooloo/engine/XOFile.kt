/*
 * Stand-in for the native URL list engine (library "jxol"): a list file in a plain format of its
 * own, one entry a line, "<category mask in hex> <host>[/<path>]" ('#' starts a comment). A URL
 * (without its scheme) matches an entry when its host is the entry's host or one of its subdomains
 * and its path begins with the entry's path; the answer is the mask of the longest match, or 0xffff
 * when nothing matches. A missing file is created empty.
 */
package jni.com.xooloo.engine

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object XOFile {
    internal class ListFile(val file: File) {
        @Volatile
        var entries: List<Pair<String, Int>> = emptyList()
    }

    private val handles = AtomicLong()
    internal val files = ConcurrentHashMap<Long, ListFile>()

    @JvmStatic
    fun create(dbPath: String, dbFlags: Int): Long {
        val file = File(dbPath)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            if (!file.createNewFile() && !file.exists()) return 0
        }
        val handle = handles.incrementAndGet()
        files[handle] = ListFile(file)
        return handle
    }

    @JvmStatic
    fun destroy(handle: Long) {
        files.remove(handle)
    }

    @JvmStatic
    fun load(handle: Long): Boolean {
        val list = files[handle] ?: return false
        list.entries = parse(list.file.readLines())
        return true
    }

    @JvmStatic
    fun isValid(handle: Long): Boolean = files[handle]?.file?.canRead() == true

    @JvmStatic
    fun checkURL(handle: Long, url: String): Int {
        val list = files[handle] ?: throw IllegalArgumentException("no list file $handle")
        val host = url.substringBefore('/').substringBefore(':').lowercase()
        val path = if ('/' in url) "/" + url.substringAfter('/') else "/"
        return list.entries.filter { (entry, _) ->
            val entryHost = entry.substringBefore('/')
            val entryPath = if ('/' in entry) "/" + entry.substringAfter('/') else "/"
            (host == entryHost || host.endsWith(".$entryHost")) && path.startsWith(entryPath)
        }.maxByOrNull { it.first.length }?.second ?: 0xffff
    }

    internal fun parse(lines: List<String>): List<Pair<String, Int>> = lines
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .map { line -> line.substringAfter(' ').trim().lowercase() to line.substringBefore(' ').removePrefix("0x").toInt(16) }
}
