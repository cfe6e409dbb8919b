/*
 * Sets the SLF4J simple-logger display properties, then routes the root logger to its own handlers
 * and stops it from using its parents' handlers. The console level defaults to INFO when verbose
 * and OFF otherwise, and a system property can override it. A file handler is added only when a
 * log file path is set and its level, which defaults the same way, is not OFF.
 */
package com.garvivel.server

import com.garvivel.clock.Loggers
import java.util.logging.Level

object LogSetup {
    @JvmStatic
    fun configure(verbose: Boolean) {
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true")
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss.SSS")
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "true")
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true")

        val root = Loggers.getRootLogger()
        LogConfigurer.detachParentHandlers(root, false)
        // When verbose is false, console and file output stay off unless their properties request
        // a level.
        val defaultLevel = if (verbose) Level.INFO else Level.OFF
        LogConfigurer.attachConsoleHandler(root, Server.readLevel("garvivel.log.console", defaultLevel))
        val logFile = System.getProperty("garvivel.log.file")
        if (logFile != null) {
            val fileLevel = Server.readLevel("garvivel.log.file.level", defaultLevel)
            if (fileLevel != Level.OFF) {
                LogConfigurer.attachFileHandler(root, logFile, fileLevel)
            }
        }
    }
}
