package com.garvivel.clock

import b.a.a.a.a.d
import b.a.a.a.a.f
import com.google.common.io.BaseEncoding
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal class HmacKeyDeriver(alg: HashAlgorithm, iterations: Int) :
    f(6, d("Hmac" + PasswordHasher.getDigestName(alg), "UTF-8", null, iterations)) {

    init {
        try {
            a = SecureRandom.getInstance("SHA1PRNG")
        } catch (ignored: NoSuchAlgorithmException) {
        }

        b = DigestFormat(alg)
    }

    // The salt is kept as its Base64 text so it can be written into the digest string
    override fun a(): ByteArray {
        val raw = super.a()
        return BaseEncoding.base64().encode(raw).toByteArray()
    }
}
