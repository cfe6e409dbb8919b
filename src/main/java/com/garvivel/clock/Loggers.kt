/*
 * Hands out SLF4J loggers by name and, once at class load, works out a package prefix by probing
 * for an Android class.
 */
package com.garvivel.clock

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Loggers {

    // Empty on Android, "com.garvivel." elsewhere
    @JvmField
    val packagePrefix: String = try {
        Class.forName("android.os.Build")
        ""
    } catch (e: ClassNotFoundException) {
        "com.garvivel" + "."
    }

    @JvmStatic
    fun getLogger(name: String): Logger {
        return LoggerFactory.getLogger(name)
    }

    fun getRootLogger(): Logger {
        return LoggerFactory.getLogger("ROOT")
    }

}
