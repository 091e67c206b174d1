/*
 * sync must run before getOpenUDID, which returns null until then. sync reads the stored id, or
 * makes and commits a new one, and caches it in a static field.
 */
package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * One random device id per install, kept in the app's SharedPreferences.
 */
class AZOpenUDID {

	private static final String PREFS_NAME = "dalnonix_openudid";
	private static final String PREFS_KEY = "openudid";
	private static String openUDID;

	static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_KEY, null);
		if (id == null) {
			// 64 random bits printed as exactly 16 hex digits, zero-padded, with negative values
			// shown in two's complement.
			id = String.format("%016x", new SecureRandom().nextLong());
			prefs.edit().putString(PREFS_KEY, id).commit();
		}
		openUDID = id;
	}

	static boolean isInitialized() {
		return openUDID != null;
	}

	static String getOpenUDID() {
		return openUDID;
	}
}
