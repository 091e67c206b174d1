package com.dalnonix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dalnonix.appszoomsdk.DalnoNix;
import com.dalnonix.appszoomsdk.DalnoNixInterstitialActivity;
import com.dalnonix.appszoomsdk.WithAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's example: the host app on Robolectric, against the ad server stand-in that
 * WithAdServer starts, with the manifest's permissions granted. Run: mvn -q test -Dtest=ExampleRun
 */
public class ExampleRun extends WithAdServer {

	@Test
	public void run() throws Exception {
		final ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		waitFor(() -> DalnoNix.isAdAvailable());

		Button showAd = (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Pressing \"" + showAd.getText() + "\"");
		showAd.performClick();
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

		// Android's part: the activity that the SDK started is launched
		Activity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, started[0]).setup().get();
		waitFor(() -> requests("event=impression").size() == 1);

		ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		String url = new JSONObject(started[0].getStringExtra("jsonObject")).getJSONObject("img_vert").getString("url");
		System.out.println("The interstitial shows " + url + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
