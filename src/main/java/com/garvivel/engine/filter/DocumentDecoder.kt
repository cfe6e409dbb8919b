/*
 * Decodes response bytes into a WebDocument, or returns null. Image content goes straight to
 * WebDocument.parse with the declared charset and extraction flags. Text content (isText, or a
 * text media type according to Payload) is decompressed according to its content encoding and
 * decoded strictly in the declared charset, or in UTF-8 when none is usable. Content flagged
 * isVideo then has its text reparsed as JSON. Any other content, and any exception, yields null.
 */
package com.garvivel.engine.filter

import com.google.common.net.MediaType
import com.garvivel.analyzer.logger
import com.garvivel.clock.Encodings
import com.garvivel.clock.Payload
import com.garvivel.livemark.parser.WebDocument
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * This class is responsible for decoding and processing documents
 */
object DocumentDecoder {

	/** Decode the document with the default extraction flags */
	@JvmStatic
	fun decode(content: ResponseContent, start: Int, end: Int): WebDocument? {
		return decodeContent(content, 1769487)
	}

	/**
	 * Any other combination of flags falls through both branches and returns null.
	 */
	private fun decodeContent(content: ResponseContent, extractFlags: Int): WebDocument? {
		try {
			val type = content.contentType
			val isJavaScript = content.isText
			if (content.isImage) {
				val charset = charsetOf(type)
				return WebDocument.parse(
					content.content,
					content.size,
					content.contentEncoding,
					charset?.name(),
					extractFlags
				)
			} else if (isJavaScript || with(Payload) { type.isText() }) {
				val document = WebDocument()
				document.isJS = isJavaScript
				val charset: Charset? = charsetOf(type)
				charset?.let {
					document.encoding = it.name()
				}
				// With empty content the document is still returned, with its JS flag and encoding
				// set and no text.
				if (content.content.isNotEmpty()) {
					when (content.contentEncoding) {
						EncodingType.DEFLATE -> {
							// Deflate content of two bytes or fewer is not inflated, so the
							// raw-decode fallback below handles it.
							if (content.content.size > 2) {
								// The first two bytes form a big-endian 16-bit value; for example,
								// 0x78 and 0x9C give 30876, which passes isZlibHeader, so the zlib
								// wrapper is expected.
								val header = ((content.content[0].toInt() and 0xFF) shl 8) + (content.content[1].toInt() and 0xFF)
								// When the header check fails, the Inflater is created with nowrap
								// set and reads the bytes as raw deflate data.
								val nowrap = !TextFeatures.isZlibHeader(header)
								val infl = Inflater(nowrap)
								document.text = inflateToString(
									InflaterInputStream(
										ByteArrayInputStream(content.content, 0, content.size),
										infl
									), "deflate", content.contentType
								)
								infl.end()
							}
						}
						EncodingType.GZIP -> {
							document.text = inflateToString(
								GZIPInputStream(ByteArrayInputStream(content.content, 0, content.size)),
								"gzip", content.contentType
							)
						}
						EncodingType.IDENTITY -> {
							// copyOf(content.size) limits decoding to the first size bytes; strict
							// decoding gives null on malformed input.
							document.text = TextFeatures.decode(content.content.copyOf(content.size), charset ?: Encodings.UTF_8)
						}
					}
					// When decompression yielded no bytes, the buffer is decoded as if it were
					// uncompressed, and text can still end up null.
					if (document.text == null && content.contentEncoding != EncodingType.IDENTITY) {
						document.text = TextFeatures.decode(content.content.copyOf(content.size), charset ?: Encodings.UTF_8)
					}
				}
				if (content.isVideo) {
					TextFeatures.extractVisibleText(document)
				}
				return document
			}
		} catch (error: Exception) {
			// Exceptions are logged here and the method falls through to return null.
			logger.error("document processing error", error)
		}
		return null
	}

	private fun charsetOf(type: MediaType): Charset? {
		var charset: Charset? = null
		val options = type.parameters()["charset"]
		// Charset values are tried in order. The first name Java accepts wins, and illegal or
		// unsupported names are logged and skipped.
		if (options != null && options.size > 0) {
			var charsetIdx = 0
			while (true) {
				try {
					charset = Charset.forName(options[charsetIdx].uppercase(Locale.ROOT))
				} catch (e: IllegalArgumentException) {
					logger.info("Unsupported charset: '{}'", options[charsetIdx])
				}
				when {
					charset != null -> break
					// For example, with charset values ["bogus", "utf-8"] the first lookup throws
					// and is logged, and the index advances; the second gives UTF-8 and ends the
					// loop; if every name fails, null is returned.
					++charsetIdx < options.size -> Unit
					else -> break
				}
			}
		}
		return charset
	}

	private fun inflateToString(stream: InputStream, encoding: String, type: MediaType): String? {
		val decStream = ByteArrayOutputStream()
		try {
			Payload.copyStream(stream, decStream, true)
		} catch (ex: IOException) {
			// A stream error after some output is only logged, and the partial text is still
			// returned; an error before any output returns null, so the caller tries a raw decode.
			if (decStream.size() > 0) {
				logger.info("non-fatal error while decoding '{}' content using {}: {}", type, encoding, ex.message)
			} else {
				logger.warn("fatal error while decoding '{}' content using {}: {}", type, encoding, ex.message)
			}
		}
		// Decompressed bytes are read in the declared charset, else as UTF-8.
		return if (decStream.size() > 0) decStream.toString((charsetOf(type) ?: Encodings.UTF_8).name()) else null
	}
}
