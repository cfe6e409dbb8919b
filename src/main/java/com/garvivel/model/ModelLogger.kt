package com.garvivel.model

import com.garvivel.common.log.Log
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared logger for the model package, named with the common prefix.
 */
val log: Logger = LoggerFactory.getLogger(Log.GARVIVEL_LOGGER_PREFIX + "model")
