/*
 * Builds a Pipeline from a dictionary directory. The required languages.def fills floatProcessors.
 * Each language entry can also get an analyse file and a postanalyse file, and a word filter named
 * in settings can fill intProcessors. Every file goes through parser.readDictionary, and use
 * closes each stream. As a Callable, it shuts down the executor once loading ends, whether or not
 * it fails.
 */
package com.garvivel.analyzer.dictionary

import com.garvivel.account.login.LicenseStatus
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

class DictionaryLoader(private val executor: ExecutorService,
                       private val languages: Array<DictionaryEntry>,
                       private val directory: File,
                       private val parser: DictionaryReader,
                       private val settings: DictionaryLibrary)
    : Callable<Pipeline> {

    override fun call(): Pipeline {
        try {
            return loadDictionary()
        } finally {
            // This runs in finally, so the executor is shut down even when loading throws, and it
            // takes no new tasks after this call.
            executor.shutdown()
        }
    }

    private fun loadDictionary(): Pipeline {

        val pipeline = Pipeline()
        // This is set before the loop below, which walks pipeline.entries and fills in the same
        // DictionaryEntry objects that were passed in.
        pipeline.entries = languages

        // Load languages.def
        val languageDefFile = File(directory, "languages.def")
        if (!languageDefFile.exists()) {
            throw IOException("Language definition file not found in $directory")
        }

        FileInputStream(languageDefFile).use {
            pipeline.floatProcessors = parser.readDictionary(it)
        }

        // analyse and post-analyse directories
        val analyseDir = File(directory, "analyse")
        val postAnalyseDir = File(directory, "postanalyse")

        // Validate dictionary directory
        if (!analyseDir.isDirectory) {
            // Only the analyse directory is required. A missing postanalyse directory just makes
            // each exists check below return false.
            throw IOException("Cannot find valid analyze directory in : $directory")
        }

        // load language dictionaries and definition
        pipeline.entries!!.forEach { entry ->
            val fileName = entry.filename

            // analyse file
            val analyseFile = File(analyseDir, fileName)
            if (analyseFile.exists()) {
                FileInputStream(analyseFile).use {
                    entry.wordLists = parser.readDictionary(it)
                }
            }

            // post-analyse file
            val postAnalyseFile = File(postAnalyseDir, fileName)
            if (postAnalyseFile.exists()) {
                FileInputStream(postAnalyseFile).use {
                    // The parser's result is cast, so a post-analyse file that reads as any other
                    // type fails with ClassCastException.
                    entry.metadata = parser.readDictionary(it) as LicenseStatus
                }
            }
        }

        // Load Word Filter
        val filterFileName = settings.getProperty("word-filter")
        val filterFile = if (filterFileName != null) File(directory, filterFileName) else null
        // A missing property or a missing file both leave intProcessors unset without raising an
        // error.
        if (filterFile != null && filterFile.exists()) {
            FileInputStream(filterFile).use {
                pipeline.intProcessors = parser.readDictionary(it)
            }
        }

        // We are done
        DictionaryLibrary.logger.debug("Dictionary loaded")

        return pipeline
    }
}
