/*
 * Shared SLF4J logger named from Loggers.packagePrefix followed by "service".
 */
package com.garvivel.app.profile;

import com.garvivel.clock.Loggers;

import kotlin.jvm.JvmField;

import org.slf4j.Logger;

public final class ServiceLogger {
    @JvmField
    public static final Logger log = Loggers.getLogger(Loggers.packagePrefix + "service");
}
