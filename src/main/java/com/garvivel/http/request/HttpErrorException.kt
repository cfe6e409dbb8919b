/*
 * Carries an error status code and its API error, whose text becomes the message.
 */
package com.garvivel.http.request

import com.garvivel.http.ApiError

class HttpErrorException(val statusCode: Int, val error: ApiError) : RequestException(error.toString())
