/*
 * Shows a list of drawable resource ids as ViewPager pages of swipe_video_layout, each holding an
 * ImageView. Tapping a page scrolls the pager one page to the right. The inflated root, expected
 * to be a LinearLayout, serves as the page key for isViewFromObject and destroyItem.
 */
package it.dratalio.ticketapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.dratalio.ticketapp.R;

import java.util.ArrayList;

public class CustomSwipeAdapterVideo extends PagerAdapter{
	private Bitmap [] image_resources2 = new Bitmap[0];
	private Context ctx;
	private  LayoutInflater layoutInflater;
	private ArrayList<Integer> img = new ArrayList<Integer>();

	public CustomSwipeAdapterVideo(Context ctx, ArrayList<Integer> img){
		this.ctx = ctx;
		this.img = img;
	}

	@Override
	public int getCount() {
		return img.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == (LinearLayout)o;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.swipe_video_layout, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

		// Each img entry is used directly as a drawable resource id.
		imageView.setImageResource(img.get(position));

		//cliccandolo deve saltare al successivo nel viewpager
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.w("CIAO", "CIAOOOOOO");
				// The search starts at container, and findViewById matches the view itself first,
				// so this returns container when it carries the view_pager id.
				ViewPager viewPager = (ViewPager) container.findViewById(R.id.view_pager);
				// move to the next page
				viewPager.arrowScroll(View.FOCUS_RIGHT);
			}
		});


		container.addView(view);
		return view;

	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the same root that instantiateItem added keeps the pager's children in step
		// with its live pages.
		container.removeView((LinearLayout)object);
	}

}
