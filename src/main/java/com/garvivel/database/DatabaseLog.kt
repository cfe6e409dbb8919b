/*
 * Holds one shared SLF4J logger, named after Database, for the database package.
 */
package com.garvivel.database

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DatabaseLog {
	val logger: Logger = LoggerFactory.getLogger(Database::class.java)
}
