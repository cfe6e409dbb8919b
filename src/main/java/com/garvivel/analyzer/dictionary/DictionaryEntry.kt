/*
 * Describes one dictionary entry by file name, index, license metadata and word lists, and every
 * exposed member is open for overriding.
 */
package com.garvivel.analyzer.dictionary

import com.garvivel.dictionary.weights.FloatMatrixCallback
import com.garvivel.account.login.LicenseStatus
import java.io.InputStream

open class DictionaryEntry(name: String, description: String, open val filename: String) {

    open var index: Int = 0
    open var metadata: LicenseStatus? = null
    open var wordLists: Map<String, FloatMatrixCallback>? = null

    companion object {
        /**
         * Returns a wrapper bound to a StreamDecryptor for the product, with the signature
         * DictionaryReader expects.
         */
        @JvmStatic
        fun createWrapper(product: String): (InputStream, Algorithm, Int) -> InputStream {
            val decryptor = StreamDecryptor(product)
            return decryptor::decryptStream
        }
    }
}
