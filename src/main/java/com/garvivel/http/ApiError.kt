/*
 * Models an API error as an error code with optional message and extra text; hashing uses only the
 * code, so errors that are equal under the loose rule below always hash alike.
 */
package com.garvivel.http

import com.google.common.base.Objects

class ApiError(
    val result: ErrorCode,
    val message: String?,
    val extra: String?
) {
    constructor(code: Int, message: String?, extra: String?) : this(
        ErrorCodes.fromCode(code), message, extra
    )

    override fun hashCode(): Int {
        return Objects.hashCode(result.code)
    }

    override fun equals(o: Any?): Boolean {
        if (o === this) return true

        if (o !is ApiError) return false

        if (result !== o.result) return false

        // A null message or extra on either side matches anything, so ApiError(c, null, null)
        // equals ApiError(c, "x", "y").
        if (message != null && o.message != null && message != o.message) return false

        if (extra != null && o.extra != null && extra != o.extra) return false

        return true
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("{ result: ").append(result)

        if (message != null) builder.append(", message: ").append(message)

        if (extra != null) builder.append(", extra: ").append(extra)

        builder.append(" }")

        return builder.toString()
    }
}
