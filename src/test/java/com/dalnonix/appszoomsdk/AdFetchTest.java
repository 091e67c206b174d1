package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;

public class AdFetchTest extends WithAdServer {

	@Test
	public void fetchAdTellsTheListenerOnceTheImageIsCached() throws Exception {
		startWithNoAd();
		final int[] told = { 0 };
		DalnoNix.fetchAd("level", () -> told[0]++);
		waitFor(() -> told[0] == 1);
		assertTrue(DalnoNix.isAdAvailable("level"));
		// The tagged fetch does not fill the untagged slot.
		assertFalse(DalnoNix.isAdAvailable());
		String url = server.address() + "images/vert.png";
		assertTrue(new File(app.getExternalCacheDir(), String.valueOf(url.hashCode())).exists());
		assertEquals(1, requests("fetchAd", "tag=level").size());

		// The request count stays the same across a second load, which shows that load was served
		// from the cache file and not the server.
		int imageRequests = requests("/images/").size();
		final boolean[] loaded = { false };
		DalnoNix.getImageLoader().DisplayImage(url, null, new AZImageLoader.ImageLoaderCallbacks() {

			@Override
			public void onLoaded() {
				loaded[0] = true;
			}

			@Override
			public void onImageError(String url) {
			}
		});
		waitFor(() -> loaded[0]);
		assertEquals(imageRequests, requests("/images/").size());
	}

	@Test
	public void anAdWhoseImageCannotBeHadStillTellsTheListener() throws Exception {
		startWithNoAd();
		server.inventory = "[{\"pkg\":\"com.example.missing\",\"impr_id\":\"impr-9\","
				+ "\"img_vert\":{\"url\":\"{server}images/none.png\"}}]";
		final int[] told = { 0 };
		DalnoNix.fetchAd("level", () -> told[0]++);
		waitFor(() -> told[0] == 1 && requests("/images/none.png").size() == 1);
	}

	@Test
	public void aDeviceWithoutWifiStillFetches() throws Exception {
		startWithNoAd();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no Wi-Fi network info, the fetch is still made and carries no iswifi parameter.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		final int[] told = { 0 };
		DalnoNix.fetchAd("level", () -> told[0]++);
		waitFor(() -> told[0] == 1);
		assertEquals(0, requests("fetchAd", "iswifi").size());
	}

	@Test
	public void theFirstAdOfAnAppNotInstalledOrWithAction2IsTakenElseAllAdsInstalledIsSent() throws Exception {
		startWithNoAd();
		// The example app itself is installed
		server.inventory = "[{\"pkg\":\"com.dalnonix.example\",\"impr_id\":\"impr-1\"},"
				+ "{\"pkg\":\"com.dalnonix.example\",\"impr_id\":\"impr-2\"}]";
		// Both ads name the installed package and neither has action 2, so the first one's impr_id
		// is reported as all_ads_installed and no ad is kept.
		DalnoNix.fetchAd((String) null);
		waitFor(() -> requests("event=all_ads_installed").size() == 1);
		assertEquals(1, requests("event=all_ads_installed", "impr_id=impr-1").size());
		assertFalse(DalnoNix.isAdAvailable());

		server.inventory = "[{\"pkg\":\"com.dalnonix.example\",\"impr_id\":\"impr-1\"},"
				+ "{\"pkg\":\"com.dalnonix.example\",\"impr_id\":\"impr-2\",\"action\":2}]";
		DalnoNix.fetchAd((String) null);
		waitFor(() -> DalnoNix.isAdAvailable());
		// Still one report, so the second fetch, which keeps an ad because of action 2, sends
		// none.
		assertEquals(1, requests("event=all_ads_installed").size());
	}
}
