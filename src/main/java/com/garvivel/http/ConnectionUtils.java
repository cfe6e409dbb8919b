/*
 * Releases an HttpURLConnection by closing its input stream, falling back to its error stream when
 * that fails, and then disconnecting; a null connection does nothing.
 */
package com.garvivel.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

public final class ConnectionUtils {
    private ConnectionUtils() {}

    public static void closeConnection(final ConnectionUtils owner, final HttpURLConnection c) {
        if (c != null) {
            try {
                final InputStream in = c.getInputStream();
                if (in != null) { in.close(); }
            }
            catch (final Exception e) {
                // getInputStream throws for error statuses such as 404, so the error stream is the
                // one left open.
                try {
                    final InputStream err = c.getErrorStream();
                    if (err != null) { err.close(); }
                }
                catch (final Exception forgetIt) {}
            }
            // Runs whether or not either stream closed, so the connection is always released.
            c.disconnect();
        }
    }

    public ConnectionUtils(byte marker) { this(); }
}
