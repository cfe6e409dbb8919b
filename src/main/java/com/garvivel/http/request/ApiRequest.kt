/*
 * Describes one API call: its path, its headers and an optional body, with the HTTP method derived
 * from the body unless a factory fixed it. Each request starts with an Accept: application/json
 * header. The body is either raw bytes, set at most once through setBody, or a parameter body. A
 * parameter body is created on the first addBodyParameter, as JSON or url-encoded depending on the
 * content type. Form parameters are kept apart in their own multimap.
 */
package com.garvivel.http.request

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap

/**
 * None of the four factories passes a content type, so requests they build keep the JSON default.
 */
class ApiRequest @JvmOverloads private constructor(
    val path: String,
    private val methodOverride: HttpMethod?,
    private val _contentType: ContentType = ContentType.JSON
) {
    var body: RequestBody? = null
        private set

    var formParams: Multimap<String, String>? = null
        private set

    val method: HttpMethod
        get() = methodOverride ?: if (body != null) HttpMethod.POST else HttpMethod.GET

    private val _headers: ArrayListMultimap<String, String> = ArrayListMultimap.create()

    val headers get() = _headers.entries()

    internal fun addHeader(name: String, value: String) {
        _headers.put(name, value)
    }

    /**
     * Replaces every value stored under the name; null only removes them. addHeader instead adds a
     * value next to any existing ones.
     */
    internal fun setHeader(header: String, value: String?) {
        _headers.removeAll(header)
        if (value != null) {
            _headers.put(header, value)
        }
    }

    init {
        _headers.put("Accept", "application/json")
    }

    fun setBody(body: ByteArray, contentType: String) {
        if (this.body != null) {
            // Throws whenever any body already exists, including one created by addBodyParameter.
            throw IllegalStateException("Body already set.")
        }
        this.body = RawRequestBody(body, contentType)
    }

    fun addFormParam(key: String, value: String) {
        // The map stays null until the first form parameter; a repeated key keeps each of its
        // values in order.
        if (formParams == null) {
            formParams = ArrayListMultimap.create()
        }
        formParams!!.put(key, value)
    }

    // Add a parameter to be encoded as either url-form parameters or JSON,
    // depending on the content type of the request.
    fun addBodyParameter(key: String, value: String?) {
        if (body == null) {
            // The first body parameter fixes the body kind; later parameters go into the same
            // body.
            body = when (_contentType) {
                ContentType.JSON -> JsonRequestBody()
                else -> UrlEncodedRequestBody()
            }
        }
        body!!.addParameter(key, value)
    }

    companion object RequestFactory {

        /** a request whose method follows its body: POST with one, GET without */
        @JvmStatic
        fun create(path: String): ApiRequest {
            return ApiRequest(path, null)
        }

        @JvmStatic
        fun createPost(path: String): ApiRequest {
            return ApiRequest(path, HttpMethod.POST)
        }

        @JvmStatic
        fun createPut(path: String): ApiRequest {
            return ApiRequest(path, HttpMethod.PUT)
        }

        @JvmStatic
        fun createGet(path: String): ApiRequest {
            return ApiRequest(path, HttpMethod.GET)
        }
    }
}
