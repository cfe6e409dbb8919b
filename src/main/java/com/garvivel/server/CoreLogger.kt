/*
 * Exposes one SLF4J logger named from the Loggers prefix plus "core".
 */
package com.garvivel.server

import com.garvivel.clock.Loggers
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CoreLogger {
  @JvmField
    val log: Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "core")
}
