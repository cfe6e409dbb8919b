/*
 * Formats a version string, optionally followed by its build number.
 */
package com.garvivel.clock

import org.slf4j.LoggerFactory

class Version(private val _version: String, val build: Int) {
    override fun toString(): String {
        return this.format(true)
    }

    fun format(includeBuild: Boolean): String {
        // For "1.2" with build 7 this gives "1.2 (7)". A build of 0 or less gives "1.2".
        return if (!includeBuild || this.build <= 0) this._version else "$_version ($build)"
    }

    companion object {
        private val logger = LoggerFactory.getLogger(Version::class.java)
    }
}
