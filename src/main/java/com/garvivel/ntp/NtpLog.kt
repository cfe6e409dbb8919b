/*
 * Holds one logger, named by the shared package prefix followed by ntp.
 */
package com.garvivel.ntp

import com.garvivel.clock.Loggers
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object NtpLog {
    private val logger: Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "ntp")

    fun logger(): Logger = logger
}
