/*
 * Shows an image adv: the content source is downloaded as a bitmap while a progress bar is shown,
 * and tapping the image opens the content URL in an app the user picks after sending a conversion
 * trace.
 */
package com.zenvebex.proximity.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.remote.task.BitmapDownloadTask;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;

/**
 * This class implements an activity to show an image adv
 */
public class ImageActivity extends ContentActivity {

    private ImageView imageView;
    private View progressBar;

    @Override
    protected void onContentCreate(final Adv adv, final Content content, Bundle savedInstanceState) {
        setContentView(R.layout.com_zenvebex_activity_image);

        imageView = findViewById(R.id.com_zenvebex_activity_image_imageview);
        // Clicks are wired before the download starts, so a tap works even while the image is
        // still loading.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContentUrl(adv, content);
            }
        });
        progressBar = findViewById(R.id.com_zenvebex_activity_image_progressbar);

        // The listener hides the progress bar on completion in every case; a null bitmap leaves
        // the image view unchanged.
        BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.DownloadTaskListener() {
            @Override
            public void onDownloadStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDownloadComplete(Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        task.execute(content.getSource());
    }

    @SuppressWarnings("ConstantConditions")
    private void openContentUrl(Adv adv, Content content) {
        String contentUrl = content.getUrl();
        // An empty or null URL makes a tap do nothing, and no conversion trace is sent.
        if (!TextUtils.isEmpty(contentUrl)) {
            // send conversion trace
            Factory.getTracesManager(this).traceAdvConversion(adv, content);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl));
            // A null chooser title lets the system use its default title.
            startActivity(Intent.createChooser(browserIntent, null));
        }
    }
}
