/*
 * Holds the single SLF4J logger for the model package, named from the shared prefix.
 */
package com.garvivel.model

import com.garvivel.clock.Loggers
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ModelLogger {
    @JvmField
    val log: Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "model")
}
