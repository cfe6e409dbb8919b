/*
 * Sends API requests over one HttpTransport built from the server URI and proxy. All request
 * functions go through requestWithHandler, which runs executeWithConsumer. Failures come back
 * inside the Result and are not thrown. requestData passes an identity handler, so the caller gets
 * the raw ServiceResult.
 */
package com.garvivel.admin.network

import com.garvivel.app.profile.LicenseStore
import com.garvivel.http.ErrorCode
import com.garvivel.http.HttpTransport
import com.garvivel.http.ServiceResult
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.HttpErrorException
import com.garvivel.http.request.RequestConsumer
import com.garvivel.http.request.executeWithConsumer
import java.net.Proxy
import java.net.URI

class ApiClient(
    private val prefs: LicenseStore,
    server: URI,
    prx: Proxy
) {

    /**
     * Built once per client and shared by every request it makes.
     */
    private val connection = HttpTransport(server, prx)

    suspend fun requestData(request: ApiRequest): Result<ServiceResult> {
        return requestWithHandler(request) { it }
    }

    suspend fun <T : Any> requestFromSpec(spec: RequestConsumer<T>): Result<T> {
        return requestWithHandler(spec.request, spec.consumer)
    }

    suspend fun <T : Any> requestWithHandler(
        request: ApiRequest,
        handler: suspend (ServiceResult) -> T
    ): Result<T> {

        val result = executeWithConsumer(request, connection, handler)
        val exception = result.exceptionOrNull()
        // The server no longer knows this device: forget the stored token and license
        if (exception is HttpErrorException && exception.error.result == ErrorCode.DUID_NOT_REGISTRED) {
            prefs.setAuthToken(null)
            prefs.clearLicense()
        }

        // The result is returned unchanged, so after the stored data is cleared the caller still
        // gets the same failure.
        return result
    }
}
