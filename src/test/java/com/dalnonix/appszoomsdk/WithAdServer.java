package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dalnonix.example.ExampleActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.AdServer;

/**
 * Runs each test in the example host app, with the ad server stand-in on this machine and the
 * manifest's permissions granted. A background thread that throws fails the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithAdServer {

	protected AdServer server;
	protected Application app;
	private final List<Throwable> crashes = new ArrayList<Throwable>();

	@Before
	public void startServer() throws Exception {
		server = new AdServer(0);
		System.setProperty("az.server", server.address());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DalnoNix.useCache = true;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("az.server");
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/** Starts the example app while the stand-in has no ad to give. */
	protected ExampleActivity startWithNoAd() throws Exception {
		String ads = server.inventory;
		server.inventory = "[]";
		ExampleActivity host = Robolectric.setupActivity(ExampleActivity.class);
		waitFor(() -> requests("/sdk/fetchAd").size() == 1);
		server.inventory = ads;
		return host;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (condition.call() == false) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The requests that the stand-in got, whose path and query hold all the parts. */
	public List<String> requests(String... parts) {
		List<String> found = new ArrayList<String>();
		synchronized (server.requests) {
			for (String request : server.requests) {
				boolean all = true;
				for (String part : parts) {
					all &= request.contains(part);
				}
				if (all) {
					found.add(request);
				}
			}
		}
		return found;
	}
}
