/*
 * Formats each java.util.logging record as a level name, a bracketed timestamp and the message,
 * ending with the platform line separator. FINE and FINEST are printed under SLF4J-style names.
 * For an attached exception, SEVERE records get the full stack trace and other levels get one
 * indented "caused by" line.
 */
package com.garvivel.server

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord

internal class LogFormatter : Formatter() {
    override fun format(logRecord: LogRecord): String {
        val sb = StringBuilder(180)

        // Level
        val level = logRecord.level
        // FINE prints as DEBUG and FINEST as TRACE; INFO, WARNING and other levels keep their own
        // names.
        val levelName = when {
            level === Level.FINE -> "DEBUG"
            level === Level.FINEST -> "TRACE"
            else -> level.name
        }
        sb.append(levelName).append(" [")

        // Date
        sb.append(LogConfigurer.dateFormat.format(Date(logRecord.millis)))
        sb.append("]: ")

        // Message
        sb.append(logRecord.message)
        sb.append(LogConfigurer.lineSeparator)

        // Exception
        val exception = logRecord.thrown
        if (exception != null) {
            if (logRecord.level === Level.SEVERE) {
                val sw = StringWriter()
                exception.printStackTrace(PrintWriter(sw, true))
                sb.append(sw)
            } else {
                sb.append("\tcaused by: ").append(exception)
                sb.append(LogConfigurer.lineSeparator)
            }
        }

        return sb.toString()
    }
}
