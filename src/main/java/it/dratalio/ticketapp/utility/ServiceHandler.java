/*
 * Performs a blocking HTTP request for a URL and returns the response body as UTF-8 text. It
 * returns null when the status is not 200 or when any exception is thrown, logging the URL with
 * the status or exception. The connection is disconnected in the finally block whatever the
 * outcome.
 */
package it.dratalio.ticketapp.utility;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the ticket server. Runs on the caller's (background) thread.
 */
public class ServiceHandler {

    /** Sends the request (method 1 = GET, parameters in the url) and returns the body, or null on failure. */
    public String makeServiceCall(String url, int method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // getResponseCode sends the request and waits within the timeouts. Any status other
            // than 200, including other 2xx codes, yields null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("ServiceHandler", url + " -> " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e("ServiceHandler", url + " -> " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
