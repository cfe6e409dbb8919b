/*
 * Checks that a digest from the hasher verifies its own password and rejects another for every
 * algorithm, and that PBKDF2 and bcrypt digests written outside the hasher also verify. The PBKDF2
 * digest is built as "pbkdf2_sha1$iterations$salt$" followed by the Base64 key, with 1000
 * iterations and a 160-bit key.
 */
package com.garvivel.clock

import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.mindrot.jbcrypt.BCrypt

class PasswordHasherTest {

    @Test
    fun aHashVerifiesAgainstItsPasswordAndNoOther() {
        for (alg in HashAlgorithm.values()) {
            val digest = PasswordHasher.hashPassword(alg, "s3cret!", 0, 0)
            // The digest must begin with its algorithm's prefix; the message shows the digest when
            // it doesn't.
            assertTrue(digest.startsWith(alg.prefix()), digest)
            assertTrue(PasswordHasher.verifyPassword("s3cret!", digest), alg.name)
            assertFalse(PasswordHasher.verifyPassword("s3cret?", digest), alg.name)
        }
    }

    @Test
    fun storedPbkdf2AndBcryptFormsVerify() {
        val salt = "c2FsdHk="
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec("pw".toCharArray(), salt.toByteArray(), 1000, 160)).encoded
        val pbkdf2 = "pbkdf2_sha1$1000$$salt$" + Base64.getEncoder().encodeToString(key)
        assertTrue(PasswordHasher.verifyPassword("pw", pbkdf2))
        assertFalse(PasswordHasher.verifyPassword("pw2", pbkdf2))

        // the $2y$ revision of other bcrypt writers reads as $2a$
        val bcrypt = "bcrypt$" + BCrypt.hashpw("pw", BCrypt.gensalt(4)).replaceFirst("$2a$", "$2y$")
        assertTrue(PasswordHasher.verifyPassword("pw", bcrypt))
        assertFalse(PasswordHasher.verifyPassword("pw2", bcrypt))
        // A malformed bcrypt body must give false rather than throw.
        assertFalse(PasswordHasher.verifyPassword("pw", "bcrypt$\$3a\$04\$broken"))

        // a digest without a known prefix is the password itself
        assertTrue(PasswordHasher.verifyPassword("plain", "plain"))
        assertFalse(PasswordHasher.verifyPassword("plain", "Plain"))
    }
}
