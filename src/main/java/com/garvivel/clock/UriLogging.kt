/*
 * One shared logger, named Loggers.packagePrefix followed by urls.
 */
package com.garvivel.clock

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object UriLogging {
    private val logger: Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "urls")

    fun logger(): Logger = logger
}
