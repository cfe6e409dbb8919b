package com.garvivel.http;

import com.garvivel.clock.Loggers;

import kotlin.jvm.JvmField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared logger for the HTTP layer, named with the common prefix plus "webservice".
 */
public final class WebserviceLogger {
    @JvmField
    public static final Logger log = LoggerFactory.getLogger(Loggers.packagePrefix + "webservice");
}
