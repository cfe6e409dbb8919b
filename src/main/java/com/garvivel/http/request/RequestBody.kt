/*
 * Base for request bodies that supply a content type and bytes; by default it rejects named
 * parameters.
 */
package com.garvivel.http.request

abstract class RequestBody {
    abstract fun contentType() : String
    abstract fun toBytes() : ByteArray
    open fun addParameter(param: String, value: String?) {
        throw IllegalArgumentException("Cannot use 'body parameters' with raw body")
    }
}
