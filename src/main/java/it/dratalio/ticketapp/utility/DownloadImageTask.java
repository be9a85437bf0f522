/*
 * Fetches a bitmap from a URL in the background and sets it on the given ImageView on the main
 * thread.
 */
package it.dratalio.ticketapp.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given url and shows it in the ImageView.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first url is used. Try-with-resources closes the stream on both outcomes, and
        // any exception, from a bad URL to a failed read, is logged and turned into null.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("DownloadImageTask", urls[0] + " -> " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap, from a failure or undecodable data, leaves the view's current image in
        // place.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
