/*
 * Pages through a list of media URLs in a ViewPager, one swipe_layout page per URL.
 * instantiateItem picks image or video from the last three characters of the URL. Images are
 * fetched into the ImageView by DownloadImageTask, while mp4, avi and mov URLs play in a looping
 * VideoView that hides the progress bar once prepared. Each page's root view doubles as its key,
 * which isViewFromObject compares by identity and destroyItem removes.
 */
package it.dratalio.ticketapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.utility.DownloadImageTask;

import java.util.ArrayList;

public class  CustomSwipeAdapterGallery extends PagerAdapter{
	private Bitmap [] image_resources2 = new Bitmap[0];
	private Context ctx;
	private  LayoutInflater layoutInflater;
	private ArrayList<String> url = new ArrayList<String>();

	public CustomSwipeAdapterGallery(Context ctx, ArrayList<String> url){
		this.ctx = ctx;
		this.url = url;
	}

	@Override
	public int getCount() {
		return url.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// The page key is the inflated root itself, so the cast requires swipe_layout's root to be
		// a RelativeLayout.
		return view == (RelativeLayout)o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final VideoView videoView;
		final ProgressBar progressBar;
		layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.swipe_layout, container, false);
		videoView = (VideoView) view.findViewById(R.id.vv);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);


		String ext = url.get(position);
		if(ext.length() == 3){

		}else if(ext.length() > 3){
			// For example "photo.jpeg" gives "peg" and "clip.mp4" gives "mp4"; a URL shorter than
			// three characters becomes "xxx", which matches no case below.
			ext = ext.substring(ext.length() - 3);   //prendo ext del file qualunque esso sia
		}else{
			ext = "xxx";
		}
		Log.d("colonna_ext", ext);
		int is_video = 0;
		// Any extension not listed, such as "jpg" or "png", keeps is_video at 0 and is loaded as
		// an image.
		switch (ext) {
			case "peg":
				is_video = 0;
				break;
			case "mp4":
				is_video = 1;
				break;
			case "avi":
				is_video = 1;
				break;
			case "mov":
				is_video = 1;
				break;
			default:
				break;
		}
		if(is_video == 1 || is_video == 2) {
			videoView.setVisibility(View.VISIBLE);

			is_video = 1;
		}else{
			videoView.setVisibility(View.GONE);
		}

			if(is_video == 0) {

			Log.d("colonna_ext", "OKKKKKKK " + url.get(position));
			DownloadImageTask taskImgBar = new DownloadImageTask(imageView);
			taskImgBar.execute(url.get(position));

		}else{

			MediaController mediaController = new MediaController(ctx);
			mediaController.setAnchorView(videoView);

			Uri uri = Uri.parse(url.get(position));
			videoView.setMediaController(null);
			videoView.setVideoURI(uri);

			videoView.requestFocus();
			videoView.start();

			// Restarting on completion makes each video loop for as long as its page exists.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// Loop the video
				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.start();
				}
			});
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					progressBar.setVisibility(View.GONE);
				}
			});

		}

		// PagerAdapter requires the page to be added to the container here; the returned view is
		// the key later passed to isViewFromObject and destroyItem.
		container.addView(view);
		return view;

	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((RelativeLayout)object);
	}

}
