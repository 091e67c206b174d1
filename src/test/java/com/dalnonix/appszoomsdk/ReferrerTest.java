/*
 * Sends two install-referrer broadcasts, the first without a referrer extra. Exactly one
 * URL-encoded app_referrer event must go out, and a later start must not send it again.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class ReferrerTest extends WithAdServer {

	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	@Test
	public void theStoresReferrerIsSentOnceAndABroadcastWithoutItSendsNone() throws Exception {
		app.sendBroadcast(new Intent(INSTALL_REFERRER));
		// Idling delivers the first broadcast before the second is sent, so its null is stored
		// before the real referrer.
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=test"));
		waitFor(() -> requests("event=app_referrer", "referrer=utm_source%3Dtest").size() == 1);

		DalnoNix.start(app);
		waitFor(() -> requests("event=app_open").size() == 1);
		Thread.sleep(200);
		assertEquals(1, requests("event=app_referrer").size());
	}
}
