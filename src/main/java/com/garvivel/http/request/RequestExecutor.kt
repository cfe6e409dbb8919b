/*
 * Runs requests on the IO dispatcher and wraps the outcome in a Result. executeWithConsumer
 * returns a failure when sending fails. Otherwise it returns the consumer's value, and any
 * exception the consumer throws becomes a failure.
 */
package com.garvivel.http.request

import com.garvivel.clock.Loggers
import com.garvivel.database.DatabaseUtil
import com.garvivel.http.ServiceResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val logger: Logger = LoggerFactory.getLogger(Loggers.packagePrefix + "webclient")

internal suspend fun executeRequest(client: HttpClient, request: ApiRequest) = withContext(Dispatchers.IO) {
    sendRequest(client, request, Dispatchers.IO)
}

internal suspend fun <T> executeWithConsumer(
    request: ApiRequest,
    client: HttpClient,
    consumer: suspend (ServiceResult) -> T
) : Result<T> {
    // On a failed send, the return inside the lambda leaves executeWithConsumer at once with a
    // failure, and the consumer is never called; when no cause is given, DatabaseUtil.fail
    // supplies one.
    val result: ServiceResult = executeRequest(client, request).getOrElse { x ->
        return Result.failure(x ?: DatabaseUtil.fail(""))
    }
    return try {
        Result.success(consumer.invoke(result))
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
