/*
 * Bridges an SLF4J logger to the java.util.logging logger with the same name and manages that
 * logger's console and file handlers. Each attach call looks for an existing handler of its type,
 * creates one with a LogFormatter if none exists, and sets its level; a level of OFF removes the
 * handler instead. Every attach call ends by recomputing the logger's own level from its remaining
 * handlers. LogFormatter reads the shared date format and line separator from here.
 */
package com.garvivel.server

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Handler
import java.util.logging.Level

object LogConfigurer {

    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    val lineSeparator: String = System.getProperty("line.separator")

    fun attachFileHandler(slf4jLogger: org.slf4j.Logger, logFile: String, level: Level) {
        // The handlers are attached to the java.util.logging logger found by the SLF4J logger's
        // name, not to the SLF4J object itself.
        val logger = java.util.logging.Logger.getLogger(slf4jLogger.name)
        var fh: FileHandler? = null
        for (h in logger.handlers) {
            if (h is FileHandler) {
                fh = h
                break
            }
        }
        // OFF is never set on a handler: the handler is detached instead, so updateLoggerLevel
        // ignores it.
        if (level !== Level.OFF) {
            if (fh == null) {
                try {
                    // Arguments: limit 0 means no size limit, count 1 means a single file, and
                    // append keeps earlier content.
                    fh = FileHandler(logFile, 0, 1, true)
                    fh.formatter = LogFormatter()
                    logger.addHandler(fh)
                } catch (e: IOException) {
                    e.printStackTrace(System.err)
                }

            }
            // If creating the handler failed, fh is still null, so only the logger level is
            // recomputed below.
            fh?.level = level
        } else if (fh != null) {
            logger.removeHandler(fh)
            // The file handler is also closed to release the file; the console handler below is
            // only removed.
            fh.close()
        }
        updateLoggerLevel(logger)
    }

    fun attachConsoleHandler(slf4jLogger: org.slf4j.Logger, level: Level) {
        val logger = java.util.logging.Logger.getLogger(slf4jLogger.name)
        var ch: ConsoleHandler? = null
        for (h in logger.handlers) {
            if (h is ConsoleHandler) {
                ch = h
                break
            }
        }
        if (level !== Level.OFF) {
            if (ch == null) {
                ch = ConsoleHandler()
                try {
                    ch.encoding = "UTF-8"
                } catch (e: UnsupportedEncodingException) {
                }

                ch.formatter = LogFormatter()
                logger.addHandler(ch)
            }
            ch.level = level
        } else if (ch != null) {
            logger.removeHandler(ch)
        }
        updateLoggerLevel(logger)
    }

    // The logger lets through the lowest level accepted by any of its handlers
    @JvmStatic
    private fun updateLoggerLevel(logger: java.util.logging.Logger) {
        // Starting from OFF, a console handler at INFO and a file handler at FINE give FINE; with
        // no handlers the logger stays OFF.
        var lowestLevel = Level.OFF
        for (h in logger.handlers) {
            val level = h.level
            if (level.intValue() < lowestLevel.intValue()) {
                lowestLevel = level
            }
        }
        logger.level = lowestLevel
    }

    @JvmStatic
    fun detachParentHandlers(slf4jLogger: org.slf4j.Logger, onlyIfEmpty: Boolean) {
        val logger = java.util.logging.Logger.getLogger(slf4jLogger.name)
        // Records then reach only the handlers attached here and are not also printed by the
        // parent loggers' handlers.
        logger.useParentHandlers = false
    }

}
