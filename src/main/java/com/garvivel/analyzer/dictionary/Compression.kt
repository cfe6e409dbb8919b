/*
 * Both nibbles share one byte: AES with GZip gives 0x10 or 2, which is 0x12.
 */
package com.garvivel.analyzer.dictionary

/**
 * Compression of a dictionary stream: the low nibble of its header's low byte.
 */
enum class Compression(val value: Int) {
    Raw(0),
    GZip(2)
}
