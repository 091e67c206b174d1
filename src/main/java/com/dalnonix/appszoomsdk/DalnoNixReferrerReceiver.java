package com.dalnonix.appszoomsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives the store's com.android.vending.INSTALL_REFERRER broadcast and keeps its referrer for
 * DalnoNix.checkReferrer, which sends it once.
 */
public class DalnoNixReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra puts null, which keeps no referrer
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("DalnoNixInstallReferrer",
						intent.getStringExtra("referrer")).commit();
		DalnoNix.startFromReceiver(context);
	}
}
