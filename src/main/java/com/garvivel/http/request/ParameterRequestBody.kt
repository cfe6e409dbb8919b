/*
 * Collects name/value pairs and serializes them through the subclass's serialize on the first
 * toBytes. The result is cached and returned by every later toBytes. After that the body is
 * frozen, and addParameter throws IllegalStateException.
 */
package com.garvivel.http.request

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap

abstract class ParameterRequestBody : RequestBody() {

    private var cachedBytes: ByteArray? = null

    /**
     * ArrayListMultimap keeps repeated keys and keeps the values in insertion order.
     */
    private val _bodyParameters = ArrayListMultimap.create<String, Any?>()

    final override fun toBytes(): ByteArray {
        if (cachedBytes == null) {
            cachedBytes = this.serialize(_bodyParameters)
        }
        return cachedBytes!!
    }

    final override fun addParameter(param: String, value: String?) {
        if (cachedBytes != null) throw IllegalStateException("Body already finalized.")
        _bodyParameters.put(param, value)
    }

    protected abstract fun serialize(parameters: Multimap<String, Any?>) : ByteArray
}
