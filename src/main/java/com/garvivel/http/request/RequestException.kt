package com.garvivel.http.request

/** An exception raised when failing to issue an HTTP request. */
open class RequestException: Exception {
    /**
     * Wraps a lower-level failure so callers catch one exception type.
     */
    constructor(cause: Throwable): super(cause)
    constructor(message: String): super(message)
}
