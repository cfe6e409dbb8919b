/*
 * Schedules periodic update checks on the SyncManager and installs a downloaded update only when
 * its signature verifies. Each check that finds an auth token builds a GET request for update
 * carrying the token, build number and architecture. It launches that request as a coroutine, with
 * a SignedUrlHandler built on this instance. installUpdate downloads the update to a temp file and
 * verifies it with SHA256withECDSA against the edition certificate. It then hands the file to
 * PlatformService or deletes it.
 */
package com.garvivel.app.profile

import com.google.common.io.MoreFiles
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.clock.closeQuietly
import com.garvivel.clock.NativeLibraryLoader
import com.garvivel.clock.Payload
import com.garvivel.http.HttpUtils
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.RequestConsumer
import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.util.Base64
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

class UpdateManager(private val context: SyncManager) {

    private val certificate = context.edition.certificate

    /**
     * Holds only the job from the latest scheduleUpdateChecks call; cancelUpdateChecks cancels
     * that one and clears the reference.
     */
    private var updateJob: Job? = null

    fun scheduleUpdateChecks() {
        updateJob = with(Payload) {
            // The first run comes after 5 minutes (300000 ms), then every 12 hours (43200000 ms).
            context.scheduleAtFixedRate(FIRST_CHECK_DELAY.inWholeMilliseconds, UPDATE_CHECK_INTERVAL.inWholeMilliseconds) {
                checkForUpdates(this@UpdateManager)
            }
        }
    }

    fun cancelUpdateChecks() {
        updateJob?.cancel()
        updateJob = null
    }

    private fun verifySignature(updatePath: Path, signatureBase64: String): Boolean {
        // A missing algorithm becomes an AssertionError, which installUpdate's catch blocks do not
        // handle.
        val signature = try {
            Signature.getInstance("SHA256withECDSA")
        } catch (e: NoSuchAlgorithmException) {
            throw AssertionError("Corrupted installation.")
        }

        signature.initVerify(certificate)
        MoreFiles.asByteSource(updatePath).read(SignatureProcessor(signature))
        // A malformed Base64 string throws IllegalArgumentException, which installUpdate also does
        // not catch.
        val decodedSignature = Base64.getDecoder().decode(signatureBase64)
        return signature.verify(decodedSignature)
    }

    companion object {
        private val FIRST_CHECK_DELAY: Duration = 5.minutes
        private val UPDATE_CHECK_INTERVAL: Duration = 12.hours
        private val log = ServiceLogger.log

        private fun checkForUpdates(context: UpdateManager) {
            val authToken: String? = context.context.database.authToken
            // A null or empty token skips the check, so no request is sent.
            if (authToken != null && authToken.isNotEmpty()) {
                val request = ApiRequest.createGet("update")
                request.setHeader("X-Software-Token", context.context.database.authToken)
                request.addFormParam("version", context.context.edition.version.build.toString())
                request.addFormParam("arch", NativeLibraryLoader.architecture.name)
                val restLambda = SendRequestLambda(context.context, RequestConsumer(request, SignedUrlHandler(context)))
                // launch returns at once, so the request completes after checkForUpdates has
                // returned.
                context.context.launch {
                    restLambda(this)
                }
            }
        }

        private fun downloadUpdate(url: URL): Path {
            // Proxy.NO_PROXY makes a direct connection, bypassing any configured proxy.
            val connection = HttpUtils.openConnection(url, -1, -1, Proxy.NO_PROXY)
            try {
                val updatePath = Files.createTempFile("updater", ".exe")
                // On a copy failure the temp file is deleted and the IOException rethrown; the
                // finally block closes the connection either way.
                try {
                    Files.newOutputStream(updatePath, StandardOpenOption.TRUNCATE_EXISTING).use {
                        Payload.copyStream(connection!!.getInputStream(), it, true)
                    }
                } catch (e: IOException) {
                    Files.delete(updatePath)
                    throw e
                }
                return updatePath
            } finally {
                connection?.closeQuietly()
            }
        }

        /**
         * An invalid signature is logged and the file deleted; IOException, InvalidKeyException
         * and SignatureException from downloading or verifying are logged, not thrown.
         */
        fun installUpdate(context: UpdateManager, url: URL, signature: String) {
            try {
                val updatePath = downloadUpdate(url)
                val valid = context.verifySignature(updatePath, signature)
                if (valid) {
                    PlatformService.instance.applyUpdate(updatePath, signature)
                } else {
                    log.error("Update signature invalid !")
                    Files.delete(updatePath)
                }
            } catch (e: IOException) {
                log.error("Update download error", e)
            } catch (e: InvalidKeyException) {
                log.error("Update download error", e)
            } catch (e: SignatureException) {
                log.error("Update download error", e)
            }
        }
    }
}
