/*
 * Loads the edition's product name and version once, at construction, from
 * SystemUserSource.readManifestValues, and serves them through the Branding getters. A read or
 * Build parse failure becomes an IllegalStateException, so an instance is never built without a
 * version.
 */
package com.garvivel.app.profile

import com.garvivel.clock.Version
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.server.CoreLogger
import java.io.IOException
import java.nio.file.Path

/**
 * Base edition reading its product name and version from the manifest.
 */
abstract class AbstractEdition protected constructor() : Branding {

    /**
     * The edition name
     */
    private val product: String

    /**
     * The version
     */
    private val version: Version

    init {
        try {
            val result = SystemUserSource.readManifestValues("Build", "Version", "X-Product")
            val values = result.first
            this.product = values["X-Product"]!!
            this.version = try {
                // A missing Build passes null to parseInt, which also throws
                // NumberFormatException. For example, Version "2.1" with Build "57" becomes
                // Version("2.1", 57).
                Version(values["Version"]!!, Integer.parseInt(values["Build"]))
            } catch (e: NumberFormatException) {
                throw IllegalStateException("Invalid Build value (Must be an integer)", e)
            }

        } catch (e: IOException) {
            throw IllegalStateException(e)
        }

        CoreLogger.log.info("====== Starting edition: {} {} ======", product, version)
    }

    override fun getVersion(): Version = version

    override fun getName(): String = product

    /**
     * Points to a "service" folder under the application support directory for this edition.
     */
    override fun getPath(): Path = PlatformService.getApplicationSupportDirectory(this).resolve("service")
}
