/*
 * Returns the same array and type on every call, with no copy made.
 */
package com.garvivel.http.request

/**
 * A body given whole, with its content type.
 */
class RawRequestBody(private val bytes: ByteArray, private val type: String) : RequestBody() {
    override fun contentType(): String = type

    override fun toBytes(): ByteArray = bytes
}
