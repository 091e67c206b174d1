/*
 * Checks the events that start sends. app_open carries the app key and a 16-hex-digit udid that
 * stays the same across starts. Events that cannot be sent are kept in the events database and
 * resent once on a later start. A 404 or a refused connection leaves no ad and stores the event.
 * storedEvents reads that database, and since getAllEvents deletes what it returns, each call also
 * empties it.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class EventTrackingTest extends WithAdServer {

	@Test
	public void startSendsAppOpenAndFetchesAnAdWithTheSameDeviceIdEachTime() throws Exception {
		DalnoNix.start(app);
		waitFor(() -> DalnoNix.isAdAvailable() && requests("event=app_open").size() == 1);
		String appOpen = requests("event=app_open").get(0);
		assertTrue(appOpen.startsWith("/sdk/eventTracking?app_key=0123456789abcdef0123456789abcdef&"));
		String udid = Uri.parse(appOpen).getQueryParameter("udid");
		assertTrue(udid, udid.matches("[0-9a-f]{16}"));
		assertEquals(1, requests("/sdk/fetchAd?", "screen=", "model=", "udid=" + udid).size());

		DalnoNix.start(app);
		waitFor(() -> requests("event=app_open").size() == 2);
		assertEquals(2, requests("event=app_open", "udid=" + udid).size());
	}

	@Test
	public void anEventThatCannotBeSentIsStoredAndSentOnceOnALaterStart() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// An active but disconnected network makes start send nothing at all, as the next
		// assertion checks, so its app_open has to be stored.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		DalnoNix.start(app);
		assertEquals(0, server.requests.size());

		Thread.sleep(1100); // a fresh event gets another event_ts
		shadowOf(cm).setActiveNetworkInfo(online);
		DalnoNix.start(app);
		waitFor(() -> requests("event=app_open").size() == 2);
		// Two app_open requests with different event_ts show that the stored URL was resent as it
		// was, not rebuilt.
		String stored = Uri.parse(requests("event=app_open").get(0)).getQueryParameter("event_ts");
		String fresh = Uri.parse(requests("event=app_open").get(1)).getQueryParameter("event_ts");
		assertNotEquals(stored, fresh);

		DalnoNix.start(app);
		// A third start must resend nothing. Once its fetch is seen, the pause lets any late
		// app_open arrive before the count is checked to be exactly 3.
		waitFor(() -> requests("/sdk/fetchAd").size() == 2 && requests("event=app_open").size() >= 3);
		Thread.sleep(200);
		assertEquals(3, requests("event=app_open").size());
	}

	@Test
	public void aServerThatAnswers404OrCannotBeReachedLeavesNoAdAndStoresTheEvent() throws Exception {
		DalnoNix.start(app);
		waitFor(() -> DalnoNix.isAdAvailable() && requests("event=app_open").size() == 1);

		System.setProperty("az.server", server.address() + "missing/");
		DalnoNix.fetchAd("level");
		DalnoNix.trackEvent(app, "level", "click", null);
		waitFor(() -> storedEvents().size() == 1 && requests("/missing/sdk/fetchAd").size() == 1);
		assertFalse(DalnoNix.isAdAvailable("level"));

		// A stored event whose resend fails is stored again
		AZEventDBAdapter events = new AZEventDBAdapter(app);
		events.open();
		events.createEvent("https://www.sdkserver.example/sdk/eventTracking?event=stored");
		events.close();
		DalnoNix.start(app);
		waitFor(() -> requests("/missing/sdk/eventTracking", "event=stored").size() == 1);
		final StringBuilder kept = new StringBuilder();
		// Each storedEvents call empties the table, so results build up in kept until both the
		// restored event and the new start's app_open have been seen.
		waitFor(() -> kept.append(storedEvents()).indexOf("event=stored") >= 0
				&& kept.indexOf("event=app_open") >= 0);

		// Opening and closing a socket gives a local port with nothing listening, so connections
		// to it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("az.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		DalnoNix.fetchAd("level");
		DalnoNix.trackEvent(app, "level", "click", null);
		waitFor(() -> storedEvents().size() == 1);
		assertFalse(DalnoNix.isAdAvailable("level"));
	}

	private List<String> storedEvents() {
		AZEventDBAdapter events = new AZEventDBAdapter(app);
		events.openRead();
		List<String> stored = events.getAllEvents();
		events.close();
		return stored;
	}
}
