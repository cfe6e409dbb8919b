package com.garvivel.server2;

import com.garvivel.clock.Loggers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Our main logger for all network-related stuff
 */
public final class ServerLog {

    /**
     * The logger name is the shared package prefix followed by "net".
     */
    public static final Logger LOG = LoggerFactory.getLogger(Loggers.packagePrefix + "net");
}
