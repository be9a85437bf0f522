/*
 * Downloads an image from a URL off the main thread and decodes it into a Bitmap, reporting the
 * start and the result to a listener. AsyncTask runs onPreExecute, then doInBackground on a worker
 * thread, then onPostExecute, so the listener always hears onDownloadStart before
 * onDownloadComplete. The static download method can also be called directly from any background
 * thread.
 */
package com.zenvebex.proximity.remote.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zenvebex.proximity.util.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Task to download an image in background
 *
 */
public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Required: both callbacks call it without a null check.
	 */
	private DownloadTaskListener listener;

	public BitmapDownloadTask(DownloadTaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.listener.onDownloadStart();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first argument is used, so execute must be given at least one URL.
		return download(params[0]);
	}

	/**
	 * Returns null for a null or empty URL. It also returns null when connecting or reading
	 * throws, after logging the exception, and when BitmapFactory cannot decode the bytes.
	 */
	public static Bitmap download(String imageUrl) {
		if (TextUtils.isEmpty(imageUrl))
			return null;

		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL url = new URL(imageUrl);

			URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			urlConnection.setDoInput(true);
			urlConnection.connect();
			in = urlConnection.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(in);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			in.close();
		} catch (Exception e) {
			Logger.e("Cannot download " + imageUrl, e);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// Receives null when the download failed.
		this.listener.onDownloadComplete(bitmap);
	}

	/*
	 * DownloadTask Listener
	 */
	public interface DownloadTaskListener {

		void onDownloadStart();

		void onDownloadComplete(Bitmap bitmap);

	}
}
