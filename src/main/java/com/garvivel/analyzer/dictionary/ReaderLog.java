/*
 * Exposes one shared SLF4J logger, created once at class initialization from the Loggers package
 * prefix plus "engine.reader".
 */
package com.garvivel.analyzer.dictionary;

import com.garvivel.clock.Loggers;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Logger for dictionary reader
 *
 */
public final class ReaderLog
{
	@NotNull
	private final static Logger log = Loggers.getLogger(Loggers.packagePrefix + "engine.reader");

	@NotNull
	public static Logger getLog()
	{
		return log;
	}
}
