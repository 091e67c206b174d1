/*
 * Reads the ad from the intent and picks the landscape or portrait image URL by the current
 * orientation. It then builds a full-screen image with a Close button over it. The image loads
 * through the SDK's shared loader, and an impression is tracked only once it is shown. A failed
 * load or unparsable ad finishes the screen. A tap on the image tracks a click, opens the ad's
 * package in the store and finishes.
 */
package com.dalnonix.appszoomsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interstitial that showAd starts, with the extras "jsonObject" (the ad) and "tag". The jar
 * holds no resources, so the screen is built in code.
 */
public class DalnoNixInterstitialActivity extends Activity {

	private JSONObject jsonObject;
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tag = getIntent().getStringExtra("tag");
		String url;
		try {
			jsonObject = new JSONObject(getIntent().getStringExtra("jsonObject"));
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// getJSONObject throws when the chosen key is absent, so an ad with no image for the
			// current orientation closes the screen at once.
			url = jsonObject.getJSONObject(landscape ? "img_hori" : "img_vert")
					.getString("url");
		} catch (JSONException j) {
			DalnoNix.LogException(j);
			finish();
			return;
		}

		FrameLayout layout = new FrameLayout(this);
		// 0 is never a valid resource id, so it leaves the frame's default background.
		if (DalnoNix.getAdBackground() != 0) {
			layout.setBackgroundResource(DalnoNix.getAdBackground());
		}

		ImageView image = new ImageView(this);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag,
						"click", jsonObject);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id="
									+ jsonObject.getString("pkg"))));
				} catch (JSONException j) {
					DalnoNix.LogException(j);
				} catch (ActivityNotFoundException e) {
					DalnoNix.LogException(e);
				}
				// finish runs whether or not the store could be opened, so a missing pkg or store
				// app still closes the ad.
				finish();
			}
		});
		layout.addView(image, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Added after the image, so the button is drawn over it in the top-right corner and gets
		// touches there first.
		layout.addView(close, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setContentView(layout);

		DalnoNix.getImageLoader().DisplayImage(url, image,
				new AZImageLoader.ImageLoaderCallbacks() {

					@Override
					public void onLoaded() {
						DalnoNix.trackEvent(DalnoNixInterstitialActivity.this,
								tag, "impression", jsonObject);
					}

					@Override
					public void onImageError(String url) {
						finish();
					}
				});
	}
}
