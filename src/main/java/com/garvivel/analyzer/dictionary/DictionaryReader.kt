/*
 * Validates and unwraps two binary formats. openArffStream returns the decoded definition stream,
 * while readDictionary decodes a dictionary into a value. Each reads a magic number and a version,
 * then a header word whose algorithm and compression drive decodeStream. Dictionary bodies are
 * length-prefixed keys, read until a non-positive length, and each key is handed with the stream
 * to the processor's reader.
 */
package com.garvivel.analyzer.dictionary

import com.garvivel.clock.Encodings
import com.garvivel.clock.Payload
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

class DictionaryReader(private val wrapper: (InputStream, Algorithm, Int) -> InputStream) {

    /**
     * Expects the magic number, version 1 and then a header word. Any other magic or version
     * throws IOException before the stream is wrapped.
     */
    fun openArffStream(stream: InputStream): InputStream {
        val magic = Payload.readInt(stream)
        // "ARFF" in ASCII
        if (magic != 1095910982)
            throw IOException("Invalid file format")

        val version = Payload.readInt(stream)
        if (version != 1) {
            throw IOException("Unsupported file version " + version)
        }

        if (log.isDebugEnabled) log.debug("Wrap ARFF Stream (v{})", version)
        val headerInt = Payload.readInt(stream)
        return decodeStream(stream, StreamHeader(headerInt))
    }


    fun <T> readDictionary(stream: InputStream): T {

        val magic = Payload.readInt(stream)
        // "ADFF" in ASCII
        if (magic != 1094993478)
            throw IOException("Invalid file format")

        val version = Payload.readInt(stream)
        if (version != 2) {
            throw IOException("Unhandled version " + version)
        }

        // Header fields come in this order and are read before decoding, so they stay undecoded:
        // timestamp int, stream header int, encoding short, key type short and root int.
        var time = Payload.readInt(stream).toLong()
        if (version > 0) {
            time += 978307200L // seconds from 1970-01-01 to 2001-01-01
        }

        val headerInt = Payload.readInt(stream)
        val header = StreamHeader(headerInt)

        val encoding = Payload.readShort(stream)

        // Only the low byte of the short is kept, so 0x0103 resolves as key type 3.
        val keyType = Payload.readShort(stream).toByte()

        var rootValue = 0
        if (version > 0) {
            rootValue = Payload.readInt(stream)
        }

        val keyBits = ProcessorResolver.findByValue(keyType)
                ?: throw IOException("unsupported entry format: $keyType")

        if (log.isDebugEnabled)
            log.debug("Kind: {}, {}", keyBits.kind(), Date(TimeUnit.SECONDS.toMillis(time)))

        val localStream = decodeStream(stream, header)
        return readWords(version, DataInputStream(localStream), keyBits, encoding, rootValue)
    }

    /**
     * The payload is decrypted before it is decompressed. An unknown algorithm or compression
     * passes the stream through unchanged.
     */
    private fun decodeStream(stream: InputStream, header: StreamHeader): InputStream {
        val decryptedStream: InputStream
        when (header.algorithm) {
            Algorithm.Raw -> decryptedStream = stream
            Algorithm.AES -> {
                // Decrypt the stream
                decryptedStream = wrapper(stream, header.algorithm, header.version.toInt())
            }
            else -> decryptedStream = stream
        }

        val decompressedStream: InputStream
        when (header.compression) {
            Compression.GZip -> decompressedStream = GZIPInputStream(decryptedStream)
            Compression.Raw -> decompressedStream = decryptedStream
            else -> decompressedStream = decryptedStream
        }

        return BufferedInputStream(decompressedStream)
    }

    companion object {
        private val log = ReaderLog.getLog()

        private fun <T> readWords(version: Int, stream: DataInputStream, keyType: Processor, encoding: Int, rootValue: Int): T {

            // use fixed 512 byte buffer no need to reallocate each time

            val buffer = ByteArray(512)
            // Bit 0x100 of the encoding selects UTF-16BE, so 0x0100 and 0x0101 decode keys as
            // UTF-16BE, while 0x0001 uses the default charset.
            val charset = if (encoding and 0x100 != 0) Charset.forName("UTF-16BE") else Encodings.defaultCharset

            val builder = keyType.createReader<T>()

            builder.skip(rootValue)

            // Each record is a short key length, the key bytes, a short source index and then
            // processor-specific data. A length of zero or less ends the list.
            var stringLength = stream.readShort().toInt()
            while (stringLength > 0) {
                stream.readFully(buffer, 0, stringLength)
                val sourceIndex = stream.readShort().toInt()

                val key = String(buffer, 0, stringLength, charset)
                // The reader consumes its data straight from the stream, so it must read exactly
                // its own chunk for the next length to line up.
                builder.readChunk(key, sourceIndex, stream)

                stringLength = stream.readShort().toInt()
            }

            return builder.readValue()
        }
    }
}
