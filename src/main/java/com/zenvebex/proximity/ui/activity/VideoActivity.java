/*
 * Plays a video adv: the content source is handed to a VideoView and started right away, the
 * progress bar is hidden once the player reports it is prepared, and tapping the video opens the
 * content URL after sending a conversion trace.
 */
package com.zenvebex.proximity.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;

/**
 * This class implements an activity to show a video adv
 */
public class VideoActivity extends ContentActivity implements MediaPlayer.OnPreparedListener {

    private View progressBar;

    @Override
    protected void onContentCreate(final Adv adv, final Content content, Bundle savedInstanceState) {
        setContentView(R.layout.com_zenvebex_activity_video);

        progressBar = findViewById(R.id.com_zenvebex_activity_video_progressbar);

        VideoView videoView = findViewById(R.id.com_zenvebex_activity_video_videoview);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContentUrl(adv, content);
            }
        });
        // The video of the content this screen was opened with (the ad's or a button's).
        videoView.setVideoPath(content.getSource());
        // onPrepared is the only place in this class that hides the progress bar.
        videoView.setOnPreparedListener(this);
        // start may be called before preparation finishes; VideoView begins playing once the media
        // is prepared.
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
    }

    @SuppressWarnings("ConstantConditions")
    private void openContentUrl(Adv adv, Content content) {
        String contentUrl = content.getUrl();
        // Taps do nothing when the content has no URL, so no conversion is traced then.
        if (!TextUtils.isEmpty(contentUrl)) {
            // send conversion trace
            Factory.getTracesManager(this).traceAdvConversion(adv, content);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl));
            // A null title gives the chooser the system default title.
            startActivity(Intent.createChooser(browserIntent, null));
        }
    }
}
