package com.garvivel.branding

import com.garvivel.app.profile.Edition2
import com.garvivel.clock.CertificateParser
import proguard.annotation.Keep
import java.io.ByteArrayInputStream
import java.net.URI
import java.security.cert.Certificate

@Keep
class Edition : Edition2() {
    override val uri: URI
        get() = URI.create("https://ws.example/api/v1/")
    /**
     * This getter runs on every access, so each read parses pemBytes into a new Certificate.
     */
    override val certificate: Certificate
        get() = CertificateParser
            .parseCertificate(ByteArrayInputStream(pemBytes))
}
