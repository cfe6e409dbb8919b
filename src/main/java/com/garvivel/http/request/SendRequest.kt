package com.garvivel.http.request

import com.garvivel.http.ResponseParser
import com.garvivel.http.ServiceResult
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Executes the defined API call on the given context and wraps its parsed response in a [Result]
 *
 * Error cases are returned as failures:
 * - an unsuccessful response, as [HttpErrorException] carrying its code and error
 * - networking errors ([IOException])
 * - any other thrown error
 *
 * See [HttpClient.execute]
 */

internal suspend fun sendRequest(service: HttpClient, request: ApiRequest, context: CoroutineContext): Result<ServiceResult> {
    // The call runs on the supplied context, so the caller's dispatcher never performs the request
    // itself.
    return withContext(context) {
        try {
            val response = service.execute(request, ResponseParser.DEFAULT)
            if (response.isSuccess) Result.success(response)
            else {
                logger.error("Invalid request: WebServices return: %s", response.error)
                // An unsuccessful response is expected to carry an error; a null one throws here
                // and is returned by the Throwable branch below.
                Result.failure(HttpErrorException(response.code, response.error!!))
            }
        } catch (networkingError: IOException) {
            logger.error("Networking error while sending Rest request", networkingError)
            Result.failure(networkingError)
        } catch (fatalError: Throwable) {
            logger.error("Fatal error while sending rest request", fatalError)
            Result.failure(fatalError)
        }
    }
}
