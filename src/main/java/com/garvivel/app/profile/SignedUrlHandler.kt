/*
 * Parses a JSON service result for its url and signature fields and hands a non-empty pair to
 * UpdateManager.installUpdate. JSON and URL errors surface as RequestException.
 */
package com.garvivel.app.profile

import com.garvivel.http.ServiceResult
import org.json.JSONException
import org.json.JSONObject
import com.garvivel.http.request.RequestException
import java.net.MalformedURLException
import java.net.URL

/**
 * Handles a service result carrying a signed update url and passes it on to the [UpdateManager].
 */
internal class SignedUrlHandler(private val updateManager: UpdateManager) : suspend (ServiceResult) -> Unit {


    @Throws(RequestException::class)
    override suspend operator fun invoke(result: ServiceResult) {
        if (result.hasContent()) {
            // Null content ends the call without an error.
            val content = result.content ?: return
            try {
                val json = JSONObject(content)
                // getString throws JSONException when a key is absent, and that becomes a
                // RequestException. Values that are present but empty skip the install silently
                // instead.
                val url = json.getString("url")
                val sig = json.getString("signature")
                if (!url.isNullOrEmpty() && !sig.isNullOrEmpty()) {
                    UpdateManager.installUpdate(updateManager, URL(url), sig)
                }
            } catch (e: JSONException) {
                throw RequestException(e)
            } catch (e: MalformedURLException) {
                throw RequestException(e)
            }

        }
    }
}
