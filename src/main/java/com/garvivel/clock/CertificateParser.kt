/*
 * Parses one X.509 certificate from a stream and always closes the stream afterwards. Certificate
 * errors are rethrown as IOException.
 */
package com.garvivel.clock

import java.io.IOException
import java.io.InputStream
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CertificateParser {

    private val LOG : Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "x509");

    fun parseCertificate(stream : InputStream) : Certificate {
        // use closes the stream whether parsing succeeds or throws, so callers must not reuse it
        // afterwards.
        stream.use {
            try {
                val factory = CertificateFactory.getInstance("X.509")
                return factory.generateCertificate(it)
            } catch (ex: CertificateException) {
                throw IOException("Invalid certificate", ex)
            }
        }
    }
}
