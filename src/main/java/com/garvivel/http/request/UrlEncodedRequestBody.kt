package com.garvivel.http.request

import com.google.common.collect.Multimap
import com.garvivel.http.form.UrlEncodedFormEncoder

class UrlEncodedRequestBody : ParameterRequestBody() {

    private var cachedContentType: String? = null

    // TODO: do not use it as the generation of the 'bytes' will also
    // force computing 'contentType'. It is an hidden dependency in the code.
    // We could store in the cache a pair (contentType, body).
    override fun contentType(): String {
        // cachedContentType is set only inside serialize, so toBytes is called to fill it.
        if (cachedContentType == null) {
            this.toBytes()
        }
        return cachedContentType!!
    }

    override fun serialize(parameters: Multimap<String, Any?>) : ByteArray {
        val builder = UrlEncodedFormEncoder()
        for (entry in parameters.entries()) {
            val key = entry.key
            val value = entry.value
            // A null value is sent as an empty string, giving "key=".
            val stringValue = value?.toString() ?: ""
            builder.addParameter(key, stringValue)
        }
        val bytes = builder.build()
        cachedContentType = builder.contentType()

        // build returns null when there are no parameters, which becomes an empty body here.
        return if (bytes == null) { ByteArray(0) } else { bytes }
    }
}
