/*
 * Adds a best-effort close for any URLConnection. It closes the input stream when input is
 * enabled, then disconnects HTTP connections, and it logs and swallows failures in each step.
 */
package com.garvivel.clock

import java.net.HttpURLConnection
import java.net.URLConnection
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val LOG: Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "urls")

fun URLConnection.closeQuietly() {
    try {
        if (this.doInput) {
            this.inputStream?.close()
        }
    } catch (e: Exception) {
        LOG.warn("Error while closing HTTP connection")
    }

    try {
        (this as? HttpURLConnection)?.disconnect()
    } catch (e: Exception) {
        LOG.warn("Error while disconnecting HTTP exception")
    }
}
