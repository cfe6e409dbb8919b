/*
 * Pairs a request with a suspending function that turns its ServiceResult into a ResultTy.
 */
package com.garvivel.http.request

import com.garvivel.http.ServiceResult

class RequestConsumer<ResultTy>(
    val request: ApiRequest,
    val consumer: suspend (ServiceResult) -> ResultTy
)
