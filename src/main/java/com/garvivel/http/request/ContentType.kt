/*
 * Two encodings for body parameters: a JSON document or form fields.
 */
package com.garvivel.http.request

/**
 * How the body parameters of a request are encoded.
 */
enum class ContentType {
    JSON,
    FORM
}
