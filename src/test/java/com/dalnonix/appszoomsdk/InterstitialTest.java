package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnonix.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InterstitialTest extends WithAdServer {

	private Intent started;

	private Intent nextStarted(final Activity activity) throws Exception {
		// getNextStartedActivity consumes each intent, so successive calls return successive
		// starts. The field lets the lambda hand the result out.
		waitFor(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
		return started;
	}

	private static ViewGroup screen(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showAdShowsTheAdsImageAndATapOpensItsStorePage() throws Exception {
		ExampleActivity host = Robolectric.setupActivity(ExampleActivity.class);
		waitFor(() -> DalnoNix.isAdAvailable());
		DalnoNix.showAd(host);
		Intent intent = nextStarted(host);
		assertEquals(DalnoNixInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("impr-1001", new JSONObject(intent.getStringExtra("jsonObject")).getString("impr_id"));

		DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
		waitFor(() -> requests("event=impression", "impr_id=impr-1001").size() == 1);
		ImageView image = (ImageView) screen(ad).getChildAt(0);
		// The decoded bitmap's height shows that the portrait image was put into the view.
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		image.performClick();
		// The store link is built from the ad's pkg, and the tap also finishes the ad.
		assertEquals("market://details?id=com.example.puzzlequest", nextStarted(ad).getDataString());
		assertTrue(ad.isFinishing());
		waitFor(() -> requests("event=click", "impr_id=impr-1001").size() == 1);
	}

	@Test
	public void showAdBeforeAnyAdIsFetchedShowsItOnceTheNextFetchEnds() throws Exception {
		ExampleActivity host = startWithNoAd();
		// showAd comes before any ad exists, and the intent is expected only after the following
		// fetch ends.
		DalnoNix.showAd(host);
		DalnoNix.fetchAd((String) null);
		assertTrue(nextStarted(host).hasExtra("jsonObject"));
	}

	@Test
	public void aTaggedAdCarriesItsTagAndShowsOnTheHostsBackground() throws Exception {
		ExampleActivity host = Robolectric.setupActivity(ExampleActivity.class);
		DalnoNix.fetchAd("level");
		waitFor(() -> DalnoNix.isAdAvailable("level"));
		DalnoNix.showAd(host, "level");
		Intent intent = nextStarted(host);
		assertEquals("level", intent.getStringExtra("tag"));

		DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
		// The frame's background comes from the resource the host named in setAdBackground.
		assertEquals(0xFF1E1E1E, ((ColorDrawable) screen(ad).getBackground()).getColor());
		waitFor(() -> requests("event=impression", "tag=level").size() == 1);
		// Child 1 is the Close button, added after the image.
		screen(ad).getChildAt(1).performClick();
		assertTrue(ad.isFinishing());
	}

	@Test
	public void anAdThatIsNotJsonOrWhoseImageCannotBeHadClosesTheScreen() throws Exception {
		Intent intent = new Intent(app, DalnoNixInterstitialActivity.class).putExtra("jsonObject", "not json");
		// create alone is enough, because unparsable JSON finishes the activity inside onCreate
		// before any view is built.
		assertTrue(Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).create().get().isFinishing());

		DalnoNix.start(app);
		intent.putExtra("jsonObject", "{\"img_vert\":{\"url\":\"" + server.address() + "images/none.png\"}}");
		final Activity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
		waitFor(() -> ad.isFinishing());
	}
}
