/*
 * Turns a raw HttpResponse into a Result of type T; HttpClient.execute takes one.
 */
package com.garvivel.http

interface ResponseHandler<T> {
    fun handle(response: HttpResponse): Result<T>
}
