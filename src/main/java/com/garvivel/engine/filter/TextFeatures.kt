package com.garvivel.engine.filter

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.garvivel.analyzer.Category
import com.garvivel.database.DatabaseUtil
import com.garvivel.livemark.parser.WebDocument
import java.io.IOException
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.MalformedInputException
import java.nio.charset.UnmappableCharacterException

/**
 * This is the result of the language-dependent extractor.
 * It contains a weight (a set of floats) for each category
 */
open class TextFeatures(@JvmField val wordCount: Int, @JvmField val uniqueWordCount: Int, @JvmField val weights: Array<FloatArray>) {

	/**
	 * One line per category, named by ordinal, with its feature slots comma-separated. weights
	 * must not outnumber the categories.
	 */
	override fun toString(): String {
		val builder = StringBuilder()
		builder.append("\t- Words: ").append(wordCount)
		builder.append("\n\t- Unique Words: ").append(uniqueWordCount)
		for (c in weights.indices) {
			val category = weights[c]
			builder.append("\n\t- ").append(Category.fromOrdinal(c)!!.name).append(": ")
			for (i in category.indices) {
				if (i > 0) {
					builder.append(", ")
				}
				builder.append(category[i])
			}
		}
		builder.append("\n")
		return builder.toString()
	}

	companion object {
		@Throws(CharacterCodingException::class)
		private fun decodeStrict(bytes: ByteArray, charset: Charset): String? {
			// Malformed or unmappable input is reported instead of replaced, and becomes null.
			// Other coding errors propagate.
			val decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
			val buffer = ByteBuffer.wrap(bytes)
			try {
				val result = decoder.decode(buffer).toString()
				return result
			} catch (ex: MalformedInputException) {
				return null
			} catch (ex: UnmappableCharacterException) {
				return null
			}
		}

		/**
		 * Decode a byte array strictly, reporting malformed input
		 *
		 * @param bytes the byte array that contains the text
		 * @param charset the character set in which to decode the text
		 * @return the decoded character string, or null if the bytes are malformed or unmappable
		 */
		@JvmStatic
		@Throws(CharacterCodingException::class)
		fun decode(bytes: ByteArray, charset: Charset): String? {
			return decodeStrict(bytes, charset)
		}

		/**
		 * Read the document text as JSON and keep its string values as text.
		 * String values that look like URLs are added to the links field instead.
		 *
		 * @param document the document whose text to extract
		 */
		@JvmStatic
		fun extractVisibleText(document: WebDocument) {
			val text = document.text ?: return
			try {
				val stringBuilder = StringBuilder()
				val links = ArrayList<String>()
				val reader = JsonReader(StringReader(text))
				loop@ while (true) {
					// Tokens are dispatched until the end of the document, and only string values
					// are collected.
					when (reader.peek()) {
						JsonToken.BEGIN_ARRAY -> reader.beginArray()
						JsonToken.END_ARRAY -> reader.endArray()
						JsonToken.BEGIN_OBJECT -> reader.beginObject()
						JsonToken.END_OBJECT -> reader.endObject()
						JsonToken.NAME -> reader.nextName()
						JsonToken.STRING -> {
							val str = reader.nextString()
							if (DatabaseUtil.isNotEmpty(str)) {
								if (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("//")) {
									links.add(str)
								} else {
									stringBuilder.append(str).append(" ")
								}
							}
						}
						JsonToken.NUMBER, JsonToken.BOOLEAN, JsonToken.NULL -> reader.skipValue()
						JsonToken.END_DOCUMENT -> {
							// Text is replaced only once the whole document has been read. Links
							// are set only when at least one was found; otherwise the field keeps
							// its value.
							document.text = stringBuilder.toString()
							if (!links.isEmpty()) {
								document.links = links
							}
							break@loop
						}
						else -> DatabaseUtil.fail("unreachable")
					}
				}
			} catch (ex: IOException) {
				// Text that cannot be read as JSON is left unchanged
			}

		}

		/** Check if 16 bits look like a ZLIB stream header */
		@JvmStatic
		fun isZlibHeader(header: Int): Boolean {
			// Per RFC 1950, the two header bytes read as a big-endian value must be a multiple of
			// 31. The mask 0x7800 requires window-size bits of 7 and bit 3 of the method field.
			// For example, 0x789C = 30876 = 31 × 996 passes.
			return header % 31 == 0 && header and 0x7800 == 30720
		}
	}
}
