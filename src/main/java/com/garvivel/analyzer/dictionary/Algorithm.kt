/*
 * Raw is 0x00 and AES 0x10, which leaves the low nibble free for Compression.
 */
package com.garvivel.analyzer.dictionary

/**
 * Encryption of a dictionary stream: the high nibble of its header's low byte.
 */
enum class Algorithm(val value: Int) {
    Raw(0x00),
    AES(0x10)
}
