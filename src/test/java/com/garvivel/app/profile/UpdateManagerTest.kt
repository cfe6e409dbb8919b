/*
 * Creates an EC key pair and certificate with the running JDK's keytool and builds a SyncManager
 * on an AbstractEdition. The edition returns that certificate and a loopback address on port 1.
 * The test then calls UpdateManager.installUpdate with a package file and a Base64 signature, and
 * looks for the signature among the .sig files in the platform's installs folder. A signature made
 * over the package's exact bytes must show up there, and a valid signature over other bytes must
 * not.
 */
package com.garvivel.app.profile

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateManagerTest {
    private val dir = Files.createTempDirectory("update")
    private val key: PrivateKey
    private val context: SyncManager

    init {
        // a key and certificate of the test's own, for an edition of its own
        val store = dir.resolve("keys.p12").toString()
        // Taking keytool from java.home uses the JDK that runs the tests, with no need for a PATH.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // waitFor blocks until keytool exits, so the store file exists before it is loaded below.
        ProcessBuilder(keytool, "-genkeypair", "-alias", "update", "-keyalg", "EC", "-groupname", "secp256r1",
            "-sigalg", "SHA256withECDSA", "-dname", "CN=Update test", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store, "-storepass", "secret", "-keypass", "secret").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { File(store).inputStream().use { load(it, "secret".toCharArray()) } }
        key = keys.getKey("update", "secret".toCharArray()) as PrivateKey
        val certificate = keys.getCertificate("update")
        System.setProperty("garvivel.support.dir", dir.toString())
        context = SyncManager(object : AbstractEdition() {
            override fun getUri(): URI = URI.create("http://127.0.0.1:1/api/v1/")
            override fun getCertificate(): Certificate = certificate
        })
    }

    @AfterTest
    fun stop() = context.stop(true)

    /**
     * Uses the same SHA256withECDSA algorithm the key was made for, and standard Base64 encoding.
     */
    private fun sign(bytes: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(key)
        update(bytes)
        Base64.getEncoder().encodeToString(sign())
    }

    /** the signatures of the packages handed to the platform's install */
    private fun installed(): List<String> = Paths.get(System.getProperty("garvivel.system.dir", "system"), "installs").toFile()
        .listFiles { f -> f.name.endsWith(".sig") }.orEmpty().map { it.readText() }

    @Test
    fun `a signed update goes to the platform's install, a badly signed one is refused`() {
        // nanoTime makes the bytes unique, so a matching .sig cannot come from an earlier run
        // sharing the installs folder.
        val update = Files.writeString(dir.resolve("update.pkg"), "version 2 " + System.nanoTime())
        val signature = sign(Files.readAllBytes(update))
        UpdateManager.installUpdate(UpdateManager(context), update.toUri().toURL(), signature)
        assertTrue(signature in installed())

        // This signature is valid for other bytes, so it fails verification against the package.
        val forged = sign("something else".toByteArray())
        UpdateManager.installUpdate(UpdateManager(context), update.toUri().toURL(), forged)
        assertFalse(forged in installed())
    }
}
