/*
 * Performs one GET, POST or PUT request on a worker thread and hands the status code, body text
 * and any error to a completion listener on the main thread. Callers configure the URL, method,
 * headers and body through the setters before execute. doInBackground reads those fields and
 * stores its results in instance fields, which onPostExecute then passes on. Only POST writes a
 * request body.
 */
package com.zenvebex.proximity.remote.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.StringUtils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Task to make GET, POST or PUT requests in background
 *
 */
public class HttpTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Defaults to GET when setMethod is never called.
	 */
	private Method method = Method.GET;
	private String url;
	private CompletionListener completionListener;

	// Result
	private int responseCode;
	private String responseBody;
	/**
	 * Set only when an exception was caught.
	 */
	private Error error;

	/**
	 * Form fields, used only for POST and only while requestBody is null.
	 */
	private final HashMap<String, String> postParams = new HashMap<>();
	private final HashMap<String, String> headers = new HashMap<>();
	/**
	 * When non-null, it is sent as the raw POST body instead of the form-encoded postParams.
	 */
	private String requestBody;

	/**
	 * HTTP methods.
	 *
	 */
	public enum Method {
		GET ("GET"), POST ("POST"), PUT ("PUT");

		private final String value;

		Method(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/*
	 * Setters
	 */

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	/**
	 * A repeated key replaces the earlier value, since the map is a HashMap.
	 */
	public void addPost(String key, String value) {
		this.postParams.put(key, value);
	}

	public void addHeader(String key, String value) {
		this.headers.put(key, value);
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	/**
	 * A missing URL throws IllegalArgumentException before the try block, so it is not reported to
	 * the listener as an error.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// Checks
		if (TextUtils.isEmpty(this.url))
			throw new IllegalArgumentException("Missing url parameter");

		HttpURLConnection urlConnection;
		InputStream in = null;
		try {
			URL url = new URL(this.url);

			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			urlConnection.setRequestMethod(this.method.getValue());
			// Both timeouts are 20 000 ms.
			urlConnection.setReadTimeout(20000);
			urlConnection.setConnectTimeout(20000);
			urlConnection.setDoInput(true);

			// Headers are applied before the POST step, so a caller-supplied Content-Type is seen
			// by the check below.
			for (Map.Entry<String, String> header : this.headers.entrySet()) {
				urlConnection.setRequestProperty(header.getKey(), header.getValue());
			}

			if (this.method == Method.POST) {
				urlConnection.setDoOutput(true);

				// Form encoding is used only when the caller has not set a Content-Type.
				if (urlConnection.getRequestProperty("Content-Type") == null) {
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}

				OutputStream out = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

				if (requestBody != null) {
					writer.write(requestBody);
				} else {
					// Otherwise the form fields are encoded with StringUtils.buildQueryString.
					writer.write(StringUtils.buildQueryString(this.postParams));
				}
				writer.flush();
				writer.close();
				out.close();
			}

			this.responseCode = urlConnection.getResponseCode();
			// Integer division drops the last two digits, so any code from 200 to 299 gives 2 (for
			// example, 204 / 100 = 2) and the body is read from the input stream. Any other code
			// reads the error stream instead.
			if (Math.floor(this.responseCode / 100) == 2) {
				in = urlConnection.getInputStream();
				if (in != null) {
					this.responseBody = StringUtils.fromInputStream(in, "UTF-8");
				}
			} else {
				in = urlConnection.getErrorStream();
				// getErrorStream can return null, which leaves responseBody null.
				if (in != null) {
					this.responseBody = StringUtils.fromInputStream(in, "UTF-8");
				}
			}
		} catch (Throwable e) {
			Logger.e("HttpTask Error : " + e.getLocalizedMessage(), e);
			// Any Throwable is caught here, logged, and kept for the listener, with its message
			// and the exception itself as the cause.
			this.error = new Error(e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The listener is optional; if none is set, the results are dropped.
		if (this.completionListener != null) {
			// When error is set, responseCode may still hold a status read before the failure, or
			// 0 if no response arrived.
			this.completionListener.onComplete(this.responseCode, this.responseBody, this.error);
		}
	}

	/*
	 * CompletionListener
	 */
	public interface CompletionListener {

		public void onComplete(int responseCode, String responseBody, Error error);

	}
}
