/*
 * Each constant pairs a stored prefix with a cost: a SHA256 digest begins pbkdf2_sha256$ and uses
 * 10000 iterations, while BCRYPT's 10 means 2^10 = 1024 rounds.
 */
package com.garvivel.clock

/**
 * Password hash formats: a stored digest starts with [prefix], then the algorithm's own text
 * (PBKDF2: `<iterations>$<salt>$<key>`, bcrypt: its `$2a$...` string).
 */
enum class HashAlgorithm(private val prefix: String, private val cost: Int) {
    SHA1("pbkdf2_sha1$", 10000),
    SHA256("pbkdf2_sha256$", 10000),
    BCRYPT("bcrypt$", 10);

    fun prefix(): String = prefix

    /** PBKDF2 iteration count, or bcrypt log rounds */
    fun cost(): Int = cost
}
