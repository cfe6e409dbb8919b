/*
 * Describes an HTTP response: status, raw stream, success check, headers and body.
 */
package com.garvivel.http;

import java.io.InputStream;

public interface HttpResponse {
    public int getStatusCode();
    public InputStream getStream();

    public boolean isSuccessful();
    public String getHeader(String key);
    public String getBody();
}
