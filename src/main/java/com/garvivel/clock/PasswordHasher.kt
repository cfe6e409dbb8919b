/*
 * Produces and checks stored password digests. SHA1 and SHA256 go through PBKDF2 with HMAC via
 * HmacKeyDeriver, and BCRYPT goes through jBCrypt; every digest starts with its algorithm's
 * prefix. verifyPassword picks the first prefix that matches in enum order, and when none matches
 * it compares the digest and password directly.
 */
package com.garvivel.clock

import com.garvivel.database.DatabaseUtil
import org.mindrot.jbcrypt.BCrypt
import java.security.MessageDigest

object PasswordHasher {

    fun getDigestName(alg: HashAlgorithm): String {
        return when (alg) {
            HashAlgorithm.BCRYPT -> DatabaseUtil.fail<String>("unsupported algorithm")
            HashAlgorithm.SHA1 -> "SHA1"
            HashAlgorithm.SHA256 -> "SHA256"
        }
    }

    // The cost always comes from the algorithm; the two trailing arguments are not used.
    fun hashPassword(alg: HashAlgorithm, pwd: String, requestedCost: Int, flags: Int): String {
        val cost = alg.cost()
        return when (alg) {
            // The cost is the PBKDF2 iteration count for the HMAC variants and the log2 work
            // factor for bcrypt's gensalt.
            HashAlgorithm.SHA1, HashAlgorithm.SHA256 -> HmacKeyDeriver(alg, cost).deriveKeyFormatted(pwd)
            HashAlgorithm.BCRYPT -> HashAlgorithm.BCRYPT.prefix() + BCrypt.hashpw(pwd, BCrypt.gensalt(cost))
        }
    }

    @JvmStatic
    fun verifyPassword(password: String?, digest: String?): Boolean {
        if (digest.isNullOrEmpty() || password.isNullOrEmpty()) {
            return false
        }

        //extract algorithm from digest
        var algorithm: HashAlgorithm? = null
        for (alg in HashAlgorithm.values()) {
            if (digest.startsWith(alg.prefix())) {
                algorithm = alg
                break
            }
        }

        return when (algorithm) {
            // With no known prefix, the digest is taken as the password text itself and compared
            // with MessageDigest.isEqual, whose run time does not depend on where the bytes
            // differ.
            null -> MessageDigest.isEqual(
                digest.toByteArray(Charsets.UTF_8),
                password.toByteArray(Charsets.UTF_8)
            )
            HashAlgorithm.SHA1, HashAlgorithm.SHA256 -> HmacKeyDeriver(algorithm, 10000).verifyKeyFormatted(digest, password)
            HashAlgorithm.BCRYPT -> try {
                // Drops seven leading characters; the BCRYPT prefix must be that long for
                // hashPassword output to round-trip.
                var digest2 = digest.substring(7)
                if (digest2[0] != '$' || digest2[1] != '2') {
                    throw IllegalArgumentException("Invalid salt version")
                }

                if (digest2[2] == '$') {
                    //salt is fine
                } else if ((digest2[2] == 'a' || digest2[2] == 'b' || digest2[2] == 'x' ||
                            digest2[2] == 'y') && digest2[3] == '$'
                ) {
                    // Revisions b, x and y are rewritten to a before checkpw, so $2y$10$ becomes
                    // $2a$10$, while $2$ and $2a$ pass unchanged.
                    if (digest2[2] == 'b' || digest2[2] == 'x' || digest2[2] == 'y') {
                        val addVer = digest2.substring(0, 2) // $2
                        val remain = digest2.substring(3)    // $..., with leading $
                        digest2 = addVer + 'a' + remain
                    }
                } else {
                    throw IllegalArgumentException("Invalid salt revision")
                }

                BCrypt.checkpw(password, digest2)
            } catch (ignored: IllegalArgumentException) {
                //invalid digest
                false
            }

        }
    }

}
