/*
 * Lists the request methods a request may carry: GET, POST and PUT.
 */
package com.garvivel.http.request

enum class HttpMethod {
    GET,
    POST,
    PUT
}
