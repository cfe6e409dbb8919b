/*
 * Builds an HttpError from a status code and response body; every returning path yields an
 * HttpError. A missing stream or empty body gives UNEXPECTED_ERROR with a fixed message; otherwise
 * the body must be a JSON object, checked for "code", then "detail", then "error", and the first
 * member found decides the result. Malformed JSON or a member of the wrong type is rethrown as an
 * IOException.
 */
package com.garvivel.http;

import org.json.JSONException;
import org.json.JSONObject;
import com.garvivel.clock.Encodings;
import com.garvivel.clock.Payload;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.JvmStatic;

public final class ResultParser {
    private ResultParser() {}

    @JvmStatic
    public static ServiceResult parse(final int code, final InputStream stream) throws IOException {
        // A null stream means no body could be read, so the status code is kept with a generic
        // error.
        if (stream == null){ return new HttpError(code, ErrorCode.UNEXPECTED_ERROR, "error with empty body"); }
        try {
            final String body = Payload.readText(stream, Encodings.charset, true);
            if (Encodings.isEmpty(body)) { return new HttpError(code, ErrorCode.UNEXPECTED_ERROR, "no message"); }
            final JSONObject json = new JSONObject(body);
            // A "code" member means the whole body is the error object
            if (json.has("code")) { return new HttpError(code, json); }
            // "detail" only carries a message
            else if (json.has("detail")) { return new HttpError(code, ErrorCode.UNEXPECTED_ERROR, json.getString("detail")); }
            else if (json.has("error")) {
                // Throws JSONException when "error" is not an object, which the catch turns into
                // an IOException.
                final JSONObject errorObj = json.getJSONObject("error");
                // the nested error is only used when it is complete
                if (errorObj.has("code") && errorObj.has("message") && errorObj.has("extra")){
                    // A non-numeric "code" or missing string fails here with JSONException and
                    // becomes an IOException.
                    final int errCode = errorObj.getInt("code");
                    final String message = errorObj.getString("message");
                    final String extra = errorObj.getString("extra");
                    final ApiError serviceError = new ApiError(errCode, message, extra);
                    return new HttpError(code, serviceError);
                }
            }
            // Reached when no known member exists or the nested error is incomplete, e.g.
            // {"error":{"code":5}} lacks "message" and "extra", so only the status code survives.
            return new HttpError(code, ErrorCode.UNEXPECTED_ERROR, null);
        }
        catch (JSONException e) { throw new IOException("Invalid JSON object", e); }
    }

    public ResultParser(byte marker) { this(); }
}
