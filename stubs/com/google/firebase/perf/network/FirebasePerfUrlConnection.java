package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (firebase-perf is not
 * served here). It measures nothing: it does the plain URL work that its callers expect.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }

    /**
     * Returns the connection itself, unlike Firebase, which wraps HTTP connections to record
     * network traces.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
