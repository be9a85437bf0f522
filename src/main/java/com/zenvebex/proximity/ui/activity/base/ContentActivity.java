/*
 * Shows an Adv and its Content: onCreate reads both from the launching Intent and passes them to
 * the subclass's onContentCreate, or finishes at once if either is missing. When a subclass calls
 * setContentView, the close, info and opt-out buttons are wired by fixed ids, and any the layout
 * lacks are left unwired. The info button slides a panel in or out. The opt-out button opens a
 * signed URL built from SDK credentials, the Adv and the last known location.
 */
package com.zenvebex.proximity.ui.activity.base;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.model.appmanager.Endpoints;
import com.zenvebex.proximity.util.StringUtils;

import java.util.List;

public abstract class ContentActivity extends AppCompatActivity
{
	public static final String EXTRA_ADV = "adv";
	public static final String EXTRA_CONTENT = "content";

	/**
	 * Kept after onCreate so optout can build the URL from the same Adv later.
	 */
	private Adv adv;
	private Content content;

	/**
	 * Final so subclasses cannot skip the extras check; their setup runs in onContentCreate, which
	 * is only reached when both extras are present.
	 */
	@Override protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		adv = getIntent().getParcelableExtra(EXTRA_ADV);
		content = getIntent().getParcelableExtra(EXTRA_CONTENT);

		if(adv != null && content != null)
            onContentCreate(adv, content, savedInstanceState);
        else
			finish();
	}

	/**
	 * Inflates first, because the lookups below only find views once the layout is attached.
	 */
	@Override public void setContentView(int layoutId)
	{
		super.setContentView(layoutId);

		View closeButton = findViewById(R.id.com_zenvebex_activity_close_button);
		if(closeButton != null)
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					finish();
				}
			});

		View infoButton = findViewById(R.id.com_zenvebex_activity_info_button);
		if(infoButton != null)
			infoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					toggleInfoLayout();
				}
			});

		View optoutButton = findViewById(R.id.com_zenvebex_activity_optout_button);
		if(optoutButton != null)
			optoutButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					optout();
				}
			});
	}

    /**
     * Called from onCreate with non-null Adv and Content; setting the layout here through
     * setContentView is what wires the shared buttons.
     */
    protected abstract void onContentCreate(Adv adv, Content content, Bundle savedInstanceState);

	/**
	 * The panel's visibility is the only state: INVISIBLE means hidden, and any other value is
	 * treated as shown and gets hidden.
	 */
	private void toggleInfoLayout()
	{
		final View infoLayout = findViewById(R.id.com_zenvebex_activity_info_layout);
		if(infoLayout == null)
			return;

		if(infoLayout.getVisibility() == View.INVISIBLE)
		{
			infoLayout.setVisibility(View.VISIBLE);
			// Starts one full width off to the left and transparent. For example, a 400 px panel
			// goes from translationX -400 to 0.
			infoLayout.setTranslationX(-infoLayout.getWidth());
			infoLayout.setAlpha(0f);

			ViewPropertyAnimator animator = infoLayout.animate();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				animator.withLayer();

			animator.setDuration(300);
			animator.translationX(0f);
			animator.alpha(1f);

			animator.setListener(new EmptyAnimatorListener()
			{
				@Override public void onAnimationEnd(Animator animator)
				{
					// Pins the final values so the panel ends fully placed and opaque.
					infoLayout.setTranslationX(0f);
					infoLayout.setAlpha(1f);
				}
			});

			animator.start();
		}
		else
		{
			ViewPropertyAnimator animator = infoLayout.animate();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				animator.withLayer();

			animator.setDuration(300);
			animator.translationX(-infoLayout.getWidth());
			animator.alpha(0f);

			animator.setListener(new EmptyAnimatorListener()
			{
				@Override public void onAnimationEnd(Animator animator)
				{
					// INVISIBLE is set only after the slide ends; it is the state the next toggle
					// checks, and the show branch resets translation and alpha.
					infoLayout.setVisibility(View.INVISIBLE);
				}
			});

			animator.start();
		}
	}

	/**
	 * Launches only when some activity resolves the ACTION_VIEW intent; any exception while
	 * building or launching leaves the screen unchanged.
	 */
	protected void optout()
	{
		try
		{
			Uri uri = getOptoutUri(this, adv);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if(!list.isEmpty())
				startActivity(intent);
		}
		catch(Exception e)
		{ }
	}

	/**
	 * p is the payload in URL-safe Base64 without line breaks; s comes from StringUtils.hmacSha256
	 * with the SDK secret over the raw payload, not the encoded one.
	 */
	protected static Uri getOptoutUri(Context context, Adv adv) throws Exception
	{
		ProximitySDK proximitySDK = ProximitySDK.getInstance();

		String applicationKey = proximitySDK.getApiKey();
		String secret = proximitySDK.getSecret();
		String installationId = proximitySDK.getInstallationId();
		String advertisingId = proximitySDK.getAdvertisingIdentifier();
		Endpoints endpoints = Factory.getStorageManager(context).getEndpoints();

		StringBuilder payloadBuilder = new StringBuilder();
		// Field order is fixed: seconds since epoch, application key, the literal a, installation
		// id, advertising id, campaign id, rule id, place id, latitude,longitude. Reordering it
		// changes both p and s.
		payloadBuilder.append(System.currentTimeMillis() / 1000L).append(":");
		payloadBuilder.append(applicationKey).append(":");
		payloadBuilder.append("a").append(":");
		payloadBuilder.append(installationId).append(":");
		// With no advertising id the field stays empty, giving two colons in a row. The separator
		// is still written, so later fields keep their positions.
		if(!TextUtils.isEmpty(advertisingId))
			payloadBuilder.append(advertisingId);
		payloadBuilder.append(":");
		payloadBuilder.append(adv.getCampaignId()).append(":");
		payloadBuilder.append(adv.getRuleId()).append(":");
		payloadBuilder.append(adv.getEvent().getPlaceId());

		Location loc = Factory.getGeofenceManager(context).getLastKnownLocation();
		// The location field is empty when no location is known, so the separator count does not
		// depend on it.
		payloadBuilder.append(":");
		if(loc != null)
			payloadBuilder.append(loc.getLatitude()).append(",").append(loc.getLongitude());

		String payload = payloadBuilder.toString();

		Uri.Builder builder = Uri.parse(endpoints.getOptout()).buildUpon();
		builder.appendQueryParameter("p", Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		builder.appendQueryParameter("s", StringUtils.hmacSha256(secret, payload));

		return builder.build();
	}

	/**
	 * Lets the toggle listeners override only onAnimationEnd.
	 */
	private static abstract class EmptyAnimatorListener implements Animator.AnimatorListener
	{
		@Override public void onAnimationCancel(Animator animator) { }
		@Override public void onAnimationRepeat(Animator animator) { }
		@Override public void onAnimationStart(Animator animator) { }
	}
}
