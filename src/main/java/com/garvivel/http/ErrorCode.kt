/*
 * Pairs each error with the number the web service sends for it.
 */
package com.garvivel.http

/**
 * Error codes of the web service's error replies; a code the client does not know reads as
 * UNEXPECTED_ERROR.
 */
enum class ErrorCode(@JvmField val code: Int) {
    UNEXPECTED_ERROR(1),
    DUID_NOT_REGISTRED(2)
}
