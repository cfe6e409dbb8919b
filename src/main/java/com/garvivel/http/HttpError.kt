/*
 * Wraps an ApiError with an HTTP status as a ServiceResult with no content, built ready-made, from
 * a JSON body, or from a code and message.
 */
package com.garvivel.http

import org.json.JSONObject
import java.util.Locale

class HttpError(code: Int, private val apiError: ApiError) : ServiceResult(code) {
    override fun getError(): ApiError = apiError

    override fun getContent(): String? = null

    /**
     * "code" and "message" are required fields; "param", when present, becomes extra.
     */
    constructor(code: Int, json: JSONObject) : this(
        code,
        ApiError(
            json.getInt("code"),
            json.getString("message"), json.optString("param", null)
        )
    )

    constructor(code: Int, result: ErrorCode?, message: String?)
            : this(code, ApiError(result!!, message, null))

    override fun toString(): String {
        return String.format(Locale.US, "HTTP %d: %s", code, error)
    }
}
