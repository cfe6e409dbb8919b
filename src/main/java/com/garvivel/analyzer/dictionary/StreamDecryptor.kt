/*
 * Turns an encrypted dictionary stream into a readable one. It reads a salt from the head of the
 * stream, derives an AES key from the product string with PBKDF2 and decrypts the rest in CBC
 * mode. It then wraps the plaintext in ShiftInputStream with a byte taken from the same product
 * string. Only Algorithm.AES is accepted.
 */
package com.garvivel.analyzer.dictionary

import com.google.common.hash.Hashing
import com.garvivel.clock.Encodings
import com.garvivel.shift.ShiftInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import proguard.annotation.Keep

open class StreamDecryptor @Keep constructor(private val product: String) {

    /**
     * crc32 as a signed Int gives a remainder from -254 to 254, which toByte wraps into a byte, so
     * a remainder of 200 becomes -56.
     */
    private val key = (Hashing.crc32().hashString(product, Encodings.charset).asInt() % 255).toByte()

    fun decryptStream(inputStream: InputStream, algorithm: Algorithm, expandCount: Int): InputStream {
        var cipherInputStream: InputStream?

        // read salt
        val salt = ByteArray(if (algorithm == Algorithm.AES) 16 else 0).also { data ->
            data.forEachIndexed { i,_ ->
                val read = inputStream.read()
                if (read < 0) {
                    throw IOException("Unexpected end of stream");
                } else {
                    data[i] = read.toByte()
                }
            }
        }

        // Derive cipher key and set up decryption
        if (algorithm == Algorithm.AES) {
            if ((salt.isEmpty()) || ((salt.size % 16) != 0) )
                throw IllegalArgumentException("Invalid salt length ${salt.size}. MUST be block size multiple.")

            try {
                val count = 2 shl expandCount // 2^(count+1)
                // The key length is salt.size * 8 bits, so the 16-byte salt gives a 128-bit key.
                // For example, expandCount 3 gives 16 iterations.
                val keySpec = PBEKeySpec(product.toCharArray(), salt, count, salt.size * 8)

                val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                val tmp = secretKeyFactory.generateSecret(keySpec);
                val cipherKey = SecretKeySpec(tmp.encoded, "AES");

                val initVector = IvParameterSpec(salt);
                val c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, cipherKey, initVector);

                cipherInputStream = CipherInputStream(inputStream, c)
            } catch (e: GeneralSecurityException) {
                throw IOException("Reading error.", e)
            }
        }  else {
            throw IllegalArgumentException("Unsupported algorithm: $algorithm");
        }

        // Shift Bytes
        cipherInputStream = ShiftInputStream(cipherInputStream!!, key)

        return cipherInputStream
    }
}
