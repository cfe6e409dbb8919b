/*
 * Loads dictionary definitions from a directory and exposes their processors and entries once a
 * background load finishes. load parses the wrapped definition file on the caller's thread and
 * keeps its properties. It then submits a DictionaryLoader to a single-thread executor. Every
 * accessor waits on that future through the loaded property. Before load, after cancellation or
 * after a failed load, accessors return null or zero.
 */
package com.garvivel.analyzer.dictionary

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.dictionary.weights.FloatArrayCallback
import com.garvivel.dictionary.weights.IntArrayCallback
import com.garvivel.dictionary.weights.LanguageDefinition
import com.garvivel.clock.Loggers
import org.slf4j.Logger
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class DictionaryLibrary {

    private var properties: Map<String, String>? = null
    private var loadTask: Future<Pipeline>? = null

    /**
     * True as soon as loading has been submitted, not only when it has finished.
     */
    val isLoaded: Boolean
        get() = loadTask != null

    /**
     * Blocks until the load finishes. Cancellation, interruption or a loader exception each yield
     * null, and a loader exception is also logged.
     */
    private val loaded: Pipeline?
        get() {
            val task = loadTask ?: return null
            return try {
                task.takeUnless { it.isCancelled }?.get()
            } catch (ie: InterruptedException) {
                null
            } catch (ie: ExecutionException) {
                logger.error("Library loading error", ie)
                null
            }
        }

    val definitionMap: Map<String, IntArrayCallback>?
        get() = loaded?.intProcessors

    val sourceMap: Map<String, FloatArrayCallback>?
        get() = loaded?.floatProcessors

    val languageCount: Int
        get() = loaded?.entries?.size ?: 0

    /**
     * Cancels with interruption and drops the task, so isLoaded turns false and accessors return
     * null.
     */
    protected open fun cancelLoading(): Boolean {
        loadTask?.cancel(true)
        loadTask = null
        return true
    }

    /**
     * An out-of-range index gives null rather than throwing.
     */
    private fun getEntry(index: Int): DictionaryEntry? = loaded?.entries?.getOrNull(index)

    fun getEntryMetadata(index: Int) = getEntry(index)?.metadata

    fun getEntryWordLists(index: Int) = getEntry(index)?.wordLists

    internal fun getProperty(key: String): String? {
        return properties?.get(key)
    }

    /**
     * Load the def file of the given path.
     * @param root
     */
    fun load(root: File, wrapper: (InputStream, Algorithm, Int) -> InputStream) {
        loadDefinitions(root, DictionaryReader(wrapper))
    }

    /**
     * Parsing runs on the caller's thread, and only language loading goes to the background. A
     * missing data.def throws IllegalArgumentException.
     */
    protected open fun loadDefinitions(root: File, reader: DictionaryReader) {
        val defFile = File(root, "data.def")

        if (!defFile.exists()) {
            throw IllegalArgumentException(
                    "Data definition file not found in " + root)
        }
        val stream = reader.openArffStream(FileInputStream(defFile))
        try {
            val parser = LanguageDefinition()
            logger.trace("Loading Dictionary def")
            parser.parse(stream)
            logger.trace("Dictionary def loaded")
            properties = parser.files
            // A non-daemon thread keeps the JVM running until the load completes.
            val factory = ThreadFactoryBuilder()
                    .setDaemon(false)
                    .setNameFormat("load-library-%d")
                    .build()
            val service = Executors.newSingleThreadExecutor(factory)
            loadTask = service.submit(DictionaryLoader(service, parser.languages, root, reader, this))
        } finally {
            stream.close()
        }
    }

    override fun toString(): String {
        var currentLangCount = 0
        var maxLangCount = 0
        // Reads entries only from a finished load, so toString never blocks on the future.
        val entries = if (loadTask?.isDone == true) loaded?.entries else null
        if (entries != null) {
            maxLangCount = entries.size

            for (entry in entries) {
                ++currentLangCount
            }
        }

        return "Dictionary Map {\n\t- $currentLangCount/$maxLangCount languages.\n}"
    }

    companion object Constants {
        @JvmField
        val logger: Logger = Loggers.getLogger(Loggers.packagePrefix + "engine.library")
    }
}
