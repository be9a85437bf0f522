package com.zenvebex.proximity.remote;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.remote.task.HttpTask;
import com.zenvebex.proximity.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A class to simplify GET and POST performences against a specified endpoint
 * Results are deserialized as RemoteObjects (Dynamic JSON)
 */
public class Client {

    /**
     * The authorization method to be used when invoking the endpoint
     */
    public enum Authorization {
        /**
         * NONE sends only the ApiKey header; BASIC and SIGNATURE add an Authorization header
         * derived from the secret.
         */
        NONE, BASIC, SIGNATURE
    }

    /**
     * Reports the results of an invocation
     */
    public interface CompletionListener {
        /**
         * Called when the given operation is completed
         * @param statusCode The response HTTP status code
         * @param objectResponse The response deserialized as a RemoteObject (may be null)
         * @param error A pertinent error if any, null otherwise
         */
        void onComplete(int statusCode, RemoteObject objectResponse, Error error);
    }


    /* Constructor */

    /**
     * Factory method to instantiate this class
     * @return A Client instance
     */
    public static Client newInstance() {
        return new Client();
    }

    /**
     * Default constructor
     */
    private Client() { this.authorization = Authorization.NONE; }


    /* Definitions */

    /** The service endpoint used when a GET/POST is invoked */
    private String endpoint;

    /** The API key sent with each request and used for basic authorization */
    private String apiKey;

    /** The secret key used for basic and signature authorizations */
    private String secret;

    /** The authorization to use when a GET/POST is invoked (default NONE) */
    private Authorization authorization;

    /** Perform GET/POST in parallel or serial mode (default false i.e. serial mode) */
    private boolean parallelExecution;


    /* Getters/Setters */

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    public boolean isParallelExecution() {
        return parallelExecution;
    }

    public void setParallelExecution(boolean parallelExecution) {
        this.parallelExecution = parallelExecution;
    }


    /* Public */

    /**
     * Gets a remote object
     * @param path The endpoint relative path
     * @param params Optional URL query parameters (can be null)
     * @param listener The completion listener (cannot be null)
     * @throws IllegalArgumentException if the endpoint has not been set
     */
    public void get(String path, HashMap<String,String> params, final CompletionListener listener) {
        // A missing endpoint fails here, in the caller's thread, rather than later inside the
        // task.
        if (TextUtils.isEmpty(endpoint)) { throw new IllegalArgumentException("Invalid Client endpoint"); }

        HttpTask task = new HttpTask();

        Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        // appendEncodedPath does not escape, so path must already be URL-encoded. It is added
        // after any path the endpoint already has.
        builder.appendEncodedPath(path);

        if (params != null) {
            for (Map.Entry<String,String> param : params.entrySet()) {
                // Keys and values are percent-encoded. HashMap order is unspecified, so the query
                // order may differ between calls with the same params.
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }

        // The sent URL and the signed URL both come from this one builder, so the signed query
        // matches the sent one exactly.
        task.setUrl(builder.toString());
        task.addHeader("Content-Type", "application/json");
        task.addHeader("ApiKey", apiKey);
        task.addHeader("Prefer", "status=200");

        switch (authorization) {
            case BASIC:
                task.addHeader("Authorization", "Basic " + encodeBasicAuth(apiKey, secret)); break;

            case SIGNATURE:
                // GET carries no body, so null is passed and only method, path and query are
                // signed.
                task.addHeader("Authorization", "Signature " + buildSignature(HttpTask.Method.GET, builder.build(), null, secret)); break;

            case NONE:
            default:
        }

        task.setCompletionListener(new HttpTask.CompletionListener() {
            @Override
            public void onComplete(int statusCode, String response, Error error) {
                // A null response gives a null object, so listeners must cope with a null object
                // next to the status code.
                RemoteObject object = response != null ? new RemoteObject(response) : null;
                listener.onComplete(statusCode, object, error);
            }
        });

        // SERIAL_EXECUTOR runs tasks one at a time, in submission order, process-wide.
        // THREAD_POOL_EXECUTOR gives no ordering between requests.
        if (parallelExecution) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Posts a remote object
     * @param path The endpoint relative path
     * @param body The body of the POST operation
     * @param listener The completion listener (cannot be null)
     * @throws IllegalArgumentException if the endpoint has not been set
     */
    public void post(String path, String body, final CompletionListener listener) {
        if (TextUtils.isEmpty(endpoint)) { throw new IllegalArgumentException("Invalid Client endpoint"); }

        HttpTask task = new HttpTask();

        Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        builder.appendEncodedPath(path);

        task.setUrl(builder.toString());
        task.setMethod(HttpTask.Method.POST);
        task.addHeader("ApiKey", apiKey);
        task.addHeader("Content-Type", "application/json");
        task.addHeader("Prefer", "status=200");

        switch (authorization) {
            case BASIC:
                task.addHeader("Authorization", "Basic " + encodeBasicAuth(apiKey, secret)); break;

            case SIGNATURE:
                task.addHeader("Authorization", "Signature " + buildSignature(HttpTask.Method.POST, builder.build(), body, secret)); break;

            case NONE:
            default:
        }

        // This is the same body string fed into the signature above; changing it in between would
        // break the signature.
        task.setRequestBody(body);

        task.setCompletionListener(new HttpTask.CompletionListener() {
            @Override
            public void onComplete(int statusCode, String response, Error error) {
                RemoteObject object = response != null ? new RemoteObject(response) : null;
                listener.onComplete(statusCode, object, error);
            }
        });

        if (parallelExecution) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }


    /* Private */

    /**
     * Builds a signature to be passed as the Authorization header in the HTTP request
     * @param method The HTTP method (GET, POST) of the signed request
     * @param uri The URI to be invoked
     * @param body Optional body to be passed to a POST method
     * @param key The shared secret key used to build the signature
     * @return The signature or a blank string in case of problems
     */
    private static String buildSignature(HttpTask.Method method, Uri uri, String body, String key) {
        try {
            StringBuilder builder = new StringBuilder();
            // The signed string is method value + path + optional "?query" + body. For example,
            // path "/v1/items", query "a=1" and body "{}" give the method value followed by
            // "/v1/items?a=1{}". Scheme and host are never signed.
            builder.append(method.getValue());
            builder.append(uri.getPath());
            // "?" is added only when a query exists, so a bare path is signed without a trailing
            // "?".
            if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
                builder.append("?");
                builder.append(uri.getEncodedQuery());
            }

            if (body != null) {
                builder.append(body);
            }

            return StringUtils.hmacSha256(key, builder.toString());
        } catch (Exception exception) {
            // Any exception yields an empty signature; the header is then just "Signature " and
            // the request is still sent.
            return "";
        }
    }

    /**
     * Encodes ApiKey and Secret as for the Authorization Basic HTTP header
     * @param key The ApiKey
     * @param secret The Secret
     * @return ApiKey and Secret encoded for Authorization Basic HTTP header
     */
    private static String encodeBasicAuth(String key, String secret) {
        // Key "abc" and secret "xyz" give "abc:xyz", encoded as "YWJjOnh5eg==". NO_WRAP keeps line
        // breaks out of the header value.
        return Base64.encodeToString(String.format(Locale.US, "%s:%s", key, secret).getBytes(), Base64.NO_WRAP);
    }
}
