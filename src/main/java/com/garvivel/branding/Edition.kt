/*
 * Supplies the edition's web-service URI and certificate, and the garvivel.ws.uri system property
 * overrides the default URI.
 */
package com.garvivel.branding

import com.garvivel.app.profile.AbstractEdition
import com.garvivel.clock.CertificateParser
import proguard.annotation.Keep
import java.io.ByteArrayInputStream
import java.net.URI
import java.security.cert.Certificate

@Keep
class Edition : AbstractEdition() {
    override fun getUri(): URI = URI.create(System.getProperty("garvivel.ws.uri", "https://ws.example/api/v1/"))
    /**
     * The certificate is parsed anew from the bytes on every call.
     */
    override fun getCertificate(): Certificate = CertificateParser
            .parseCertificate(ByteArrayInputStream(pemBytes))
}
