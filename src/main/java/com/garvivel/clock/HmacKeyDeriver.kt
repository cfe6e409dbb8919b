/*
 * Sets up the PBKDF2 library to use HMAC with the digest chosen for the algorithm, the given
 * iteration count, and DigestFormat for the stored string.
 */
package com.garvivel.clock

import de.rtner.security.auth.spi.PBKDF2Parameters
import de.rtner.security.auth.spi.SimplePBKDF2
import com.google.common.io.BaseEncoding
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal class HmacKeyDeriver(alg: HashAlgorithm, iterations: Int) :
    SimplePBKDF2(6, PBKDF2Parameters("Hmac" + PasswordHasher.getDigestName(alg), "UTF-8", null, iterations)) {

    init {
        try {
            // If SHA1PRNG is unavailable, the exception is swallowed and the assignment is
            // skipped.
            sr = SecureRandom.getInstance("SHA1PRNG")
        } catch (ignored: NoSuchAlgorithmException) {
        }

        formatter = DigestFormat(alg)
    }

    // The salt is kept as its Base64 text so it can be written into the digest string
    override fun generateSalt(): ByteArray {
        val raw = super.generateSalt()
        return BaseEncoding.base64().encode(raw).toByteArray()
    }
}
