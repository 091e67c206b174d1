/*
 * Runs an interstitial-ad SDK through one process-wide instance. start reads flags and the app key
 * from the host app's resources, sends an app_open event, replays stored events and, unless
 * tracking-only is set, fetches an ad on a background thread. fetchAd gets a JSON array of
 * candidate ads from the server and keeps the first usable entry, either as the untagged ad or
 * under its tag. It then signals listeners, either directly or once image preloading ends. showAd
 * passes the stored JSON to DalnoNixInterstitialActivity and fetches the next ad; events that
 * cannot be sent are saved in an event database and replayed on a later start.
 */
package com.dalnonix.appszoomsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All entry points reach the one instance held in mDalnoNix; static fields hold configuration read
 * at start, and instance fields hold the current ads and context.
 */
public class DalnoNix {

	/**
	 * Color resource id set by setAdBackground; 0 means no background was found.
	 */
	private int backgroundResourceId = 0;
	/**
	 * Null when the resource is missing or not 32 characters long; each network entry point checks
	 * it and only logs an error when it is null.
	 */
	static String appKey;
	private static AZImageLoader imageLoader;
	private static boolean preloadImages;
	private static boolean enableTesting;
	/**
	 * Starts true; start turns it off when WRITE_EXTERNAL_STORAGE is missing, and fetchAd then
	 * skips preloadImages.
	 */
	static boolean useCache = true;
	private static boolean enabledLog;
	private static DalnoNix mDalnoNix;
	/**
	 * Untagged ad picked by the last fetch; null means none is available, and fetchAd clears it
	 * before each new untagged request.
	 */
	private JSONObject jsonObject;
	/**
	 * Ads keyed by tag, created lazily by the fetch thread.
	 */
	private JSONObject taggedJSONObjects;
	/**
	 * Application context, so the long-lived instance does not hold on to an activity.
	 */
	Context mContext;
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * One-shot listener set by showAd(Activity) when no ad is ready; it shows the ad and clears
	 * itself when a fetch finishes.
	 */
	private OnAdFetchedToShowListener mCallbacks;

	/**
	 * Callbacks for DalnoNix internal use
	 */
	private interface OnAdFetchedToShowListener {
		public void onFetchedFinished();
	}

	/**
	 * Callbacks for DalnoNix clients when new ad is fetched and available
	 */
	public interface OnAdFetchedListener {
		/**
		 * On the path without preloading, this is called on the fetch thread.
		 */
		public void onAdFetched();
	}

	DalnoNix() {
	}

	// Singleton - to have only one instance of the class in memory (AZ - SDK)
	static DalnoNix getInstance() {
		// Creates the instance with no context; mContext stays null until start or
		// startFromReceiver runs.
		if (mDalnoNix == null) {
			mDalnoNix = new DalnoNix();
		}

		return mDalnoNix;
	}

	private void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Start the SDK, this method needs to be called in the onStart/onCreate
	 * method of all the activity in which you want to show the DalnoNix
	 * interstitial. Also used for Install/Opening tracking.
	 * 
	 * @param context
	 */
	public static void start(Context context) {

		if (mDalnoNix == null) {
			mDalnoNix = new DalnoNix();
		}
		mDalnoNix.setContext(context);

		// Read first so that the following Log calls, including the version line, print only when
		// az_debug is true.
		mDalnoNix.setDebuggerOutput(context);
		Log("SDK Version: 24", 1);

		mDalnoNix.setTesting(context);
		mDalnoNix.setPreloadImages(context);
		mDalnoNix.setAppKey(context);
		
		// When az_onlytracking is true, the ad fetch is skipped and missing storage permission is
		// not reported.
		boolean trackingOnly = mDalnoNix.setTrackingOnly(context);
		Calendar c = Calendar.getInstance();
		String formattedDate = df.format(c.getTime());

		try {
			// OpenUDID is synced when the advertising-id class is not on the classpath, or when
			// today falls before a fixed cutoff day.
			if (itExists("com.google.android.gms.ads.identifier.AdvertisingIdClient") == false
					|| df.parse(formattedDate).before(
							df.parse("2014-07-31"))) {
				AZOpenUDID.sync(getInstance().mContext);
			}
		} catch (ParseException p) {
			LogException(p);
		}
		// Created before the fetch starts, so preloadImages finds it
		imageLoader = new AZImageLoader(context);

		if (appKey != null) {

			// A stored install referrer is sent and removed before app_open is sent.
			checkReferrer(context);

			// No tag or JSON is passed, so the URL carries only app_key, sdk_v, event and
			// event_ts.
			trackEvent(context, null, "app_open", null);
			if (trackingOnly == false)
				mDalnoNix.fetchAd();

			// Replays events that were saved while offline or after a failed send.
			mDalnoNix.trackSavedEvents(context);
		} else {
			Log("Error: appKey not defined!", 3);
		}

		// Permission checks only log; they run after the network work has already been started.
		if (checkPermission(context,
				android.Manifest.permission.INTERNET) == false) {
			Log("Error: INTERNET permission denied", 3);
		}

		if (checkPermission(context,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			if (trackingOnly == false) {
				Log("Error: WRITE_EXTERNAL_STORAGE permission denied, unable to use cache", 3);
				// With the cache off, fetchAd notifies listeners directly instead of waiting for
				// images.
				useCache = false;
			}
		}

	}
	/**
	 * Get the key to uniquely identify the device
	 */
	static String getOpenUDID() {
		// Returns "ERROR" when OpenUDID was never initialized, for example when start skipped the
		// sync.
		return AZOpenUDID.isInitialized() ? AZOpenUDID.getOpenUDID() : "ERROR";
	}

	/**
	 * Lighter start for a receiver: it sends no app_open, fetches no ad, creates no image loader
	 * and does not read the testing or preload flags; it only sends the referrer and saved events.
	 */
	static void startFromReceiver(Context context) {

		if (mDalnoNix == null) {
			mDalnoNix = new DalnoNix();
		}
		mDalnoNix.setContext(context);

		mDalnoNix.setDebuggerOutput(context);

		mDalnoNix.setAppKey(context);

		if (appKey != null) {

			checkReferrer(context);

			mDalnoNix.trackSavedEvents(context);
		} else {
			Log("Error: appKey not defined!", 3);
		}

		if (checkPermission(context,
				android.Manifest.permission.INTERNET) == false) {
			Log("Error: INTERNET permission denied", 3);
		}
	}

	/**
	 * Set the background color of the ad
	 * 
	 * @param resColorName
	 */
	public static void setAdBackground(String resColorName) {

		try {
			// getIdentifier gives 0 for an unknown name, the same value the catch stores, so 0
			// means no background; mContext must already be set by start.
			getInstance().backgroundResourceId = getInstance().mContext
					.getResources().getIdentifier(
							resColorName,
							"color",
							getInstance().mContext.getPackageName());
		} catch (Resources.NotFoundException e) {
			getInstance().backgroundResourceId = 0;
			Log("Warn: wrong resource", 2);
		}
	}

	static int getAdBackground() {
		return getInstance().backgroundResourceId;
	}

	/**
	 * Untagged fetch with no client callbacks, as called by start.
	 */
	void fetchAd() {
		fetchAd(null, null);
	}

	/**
	 * Fetch the ad
	 */
	public static void fetchAd(String tag) {
		fetchAd(tag, null);
	}

	/**
	 * Fetch the ad with callbacks when the ad is available
	 */
	public static void fetchAd(final String tag,
			final OnAdFetchedListener callbacks) {

		// The checks run on the calling thread; building the request, the network call and the
		// parsing run on a new thread.
		if (appKey != null) {
			if (isOnline(getInstance().mContext)) {
				Thread getAd = new Thread() {

					@Override
					public void run() {
						String urlParams = getInstance().prepareAdData(tag);

						JSONArray jsonArray = AZNetworkAccess
								.getJSONArrayfromURL(urlParams,
										getInstance().mContext);

						if (jsonArray != null) {
							int jsonLength = jsonArray.length();
							boolean adToShow = false;
							// Takes the first entry whose package is not installed, or whose
							// action is 2 even if its package is installed. For example, with
							// [installed pkg, missing pkg], the second entry is kept and the loop
							// stops.
							for (int i = 0; i < jsonLength; i++) {
								try {
									// A missing pkg makes getString throw; the catch logs it and
									// the loop moves on to the next entry.
									if (getInstance().isPackageExisted(jsonArray.getJSONObject(i).getString("pkg")) == false
											|| (jsonArray.getJSONObject(i)
													.has("action") && jsonArray
													.getJSONObject(i).getInt(
															"action") == 2)) {

										if (tag == null) {
											getInstance().jsonObject = jsonArray
													.getJSONObject(i);

											// With cache and preloading on, listeners are notified
											// from the image callbacks in preloadImages instead of
											// here.
											if (useCache && preloadImages) {
												preloadImages(jsonArray
														.getJSONObject(i), tag,
														callbacks);
											} else {
												// When client callbacks are given, only they are
												// called on this path and the internal listener is
												// not.
												if (callbacks != null) {
													callbacks.onAdFetched();
												} else if (getInstance().mCallbacks != null) {
													getInstance().mCallbacks
															.onFetchedFinished();
												}
											}

										} else {

											// The class lock guards the lazy creation of the map
											// and the put.
											synchronized (DalnoNix.class) {
												if (getInstance().taggedJSONObjects == null) {
													getInstance().taggedJSONObjects = new JSONObject();
												}
												JSONObject taggedObject = jsonArray
														.getJSONObject(i);
												getInstance().taggedJSONObjects
														.put(tag, taggedObject);
											}

											if (useCache && preloadImages) {
												preloadImages(jsonArray
														.getJSONObject(i), tag,
														callbacks);
											} else {
												if (callbacks != null) {
													callbacks.onAdFetched();
												} else if (getInstance().mCallbacks != null) {
													getInstance().mCallbacks
															.onFetchedFinished();
												}
											}

										}
										adToShow = true;
										break;
									}
								} catch (JSONException j) {
									LogException(j);
								}
							}

							// When every entry was skipped, all_ads_installed is sent with the
							// first entry, and the internal listener fires; a pending showAd then
							// finds no ad and asks for another fetch. An empty array notifies no
							// one.
							if (adToShow == false && jsonLength > 0) {
								try {
									trackEvent(
											getInstance().mContext,
											tag,
											"all_ads_installed",
											jsonArray.getJSONObject(0));
									if (getInstance().mCallbacks != null) {
										getInstance().mCallbacks
												.onFetchedFinished();
									}
								} catch (JSONException j) {
									LogException(j);
								}

							}
						} else {
							getInstance().jsonObject = null;
							// With no response, the internal listener still fires so that a
							// waiting showAd can go on.
							if (getInstance().mCallbacks != null) {
								getInstance().mCallbacks.onFetchedFinished();
							}
						}
					}
				};

				// The old ad is cleared before the thread starts, so isAdAvailable reports false
				// until a new one arrives.
				if (tag == null) {
					getInstance().jsonObject = null;
				} else {
					if (getInstance().taggedJSONObjects != null
							&& getInstance().taggedJSONObjects.has(tag)) {
						getInstance().taggedJSONObjects.remove(tag);
					}
				}

				getAd.start();

			} else {
				Log("Error: no internet connection!", 3);
			}
		} else {
			Log("Error: appKey not defined!", 3);
			// mDalnoNix is null only if no start method has ever run.
			if (mDalnoNix == null) {
				android.util.Log
						.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
			}
		}

	}

	/**
	 * Ad available or not
	 * 
	 * @return availability of the ad
	 */
	public static boolean isAdAvailable() {
		return isAdAvailable(null);
	}

	/**
	 * Ad available or not with a tag associated
	 * 
	 * @param tag
	 * @return availability of the ad
	 */
	public static boolean isAdAvailable(String tag) {
		if (mDalnoNix == null) {
			android.util.Log
					.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}

		if (tag == null) {
			// Untagged availability depends only on jsonObject; tagged availability depends on the
			// map holding the tag.
			return getInstance().jsonObject != null;
		} else if (getInstance().taggedJSONObjects != null) {
			return getInstance().taggedJSONObjects.has(tag);
		} else {
			return false;
		}
	}

	/**
	 * Show the ad
	 * 
	 * @param activity
	 */
	public static void showAd(final Activity activity) {
		if (mDalnoNix == null) {
			android.util.Log
					.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}
		if (appKey != null) {
			if (getInstance().jsonObject == null) {
				// No fetch is started here; the listener runs when the next fetch finishes.
				getInstance().mCallbacks = new OnAdFetchedToShowListener() {

					@Override
					public void onFetchedFinished() {
						showAd(activity, null);
						getInstance().mCallbacks = null;
					}

				};
			} else {
				showAd(activity, null);
			}
		} else {
			Log("Error: appKey not defined!", 3);
		}
	}

	/**
	 * Show the ad with a tag associated
	 * 
	 * @param activity
	 * @param tag
	 */
	public static void showAd(final Activity activity, String tag) {
		if (mDalnoNix == null) {
			android.util.Log
					.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}
		// When the ad is missing, this call only requests a fetch and shows nothing.
		if (tag == null && getInstance().jsonObject == null) {
			Log("No ad available", 1);
			fetchAd(null);
		} else if (tag != null && getInstance().taggedJSONObjects == null) {
			Log("Warn: no ad for " + tag + " tag", 2);
			fetchAd(tag);
		} else if (tag != null && getInstance().taggedJSONObjects.has(tag) == false) {
			Log("Warn: no ad for " + tag + " tag", 2);
			fetchAd(tag);
		} else if (appKey != null) {

			// Any tag other than TP_App_Close (compared ignoring case), and no tag, is shown
			// through a post on the decor view, which runs on the UI thread; TP_App_Close is shown
			// at once.
			if (tag == null || tag.compareToIgnoreCase("TP_App_Close") != 0) {
				View rootView = activity.getWindow().getDecorView().getRootView();

				rootView.post(new Starter(activity, tag));

			} else {
				showAdRun(activity, tag);
			}
		} else {
			Log("Error: appKey not defined!", 3);
		}
	}

	/**
	 * Holds the activity and tag until the posted run executes.
	 */
	private static class Starter implements Runnable {
		private Activity activity;
		private String tag;

		public Starter(Activity activity, String tag) {
			this.activity = activity;
			this.tag = tag;
		}

		@Override
		public void run() {
			showAdRun(activity, tag);
		}
	}

	private static void showAdRun(Activity activity, String tag) {
		// A finishing or null activity gets nothing, and no new fetch is made.
		if (activity != null && !activity.isFinishing()) {
			try {
				if (isOnline(activity)) {
					try {
						Intent mIntent = new Intent(activity,
								DalnoNixInterstitialActivity.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The ad travels as a JSON string extra named jsonObject, with the tag as
						// a second extra.
						if (tag == null && getInstance().jsonObject != null) {
							mIntent.putExtra("jsonObject",
									getInstance().jsonObject.toString());
						} else if (getInstance().taggedJSONObjects == null
								|| getInstance().taggedJSONObjects.has(tag) == false) {
							// The tagged ad vanished between the checks, so the method returns
							// without fetching again.
							return;
						} else {
							mIntent.putExtra("jsonObject",
									getInstance().taggedJSONObjects
											.getJSONObject(tag).toString());
						}

						mIntent.putExtra("tag", tag);

						activity.startActivity(mIntent);
						// Passing 0 for both animations removes the transition.
						activity.overridePendingTransition(0, 0);
						Log("Showing Ad", 1);
					} catch (JSONException e) {
						LogException(e);
					}
					// Asks for the next ad for the same tag, which also clears the one just shown;
					// this also runs after a JSONException.
					fetchAd(tag);
				} else {
					Log("Error: no internet connection!", 3);
				}
			} catch (ActivityNotFoundException e) {
				// startActivity throws ActivityNotFoundException when the activity is not declared
				// in the manifest.
				Log("Error showing interstitial, have you "
						+ "declared the interstitial activity in your AndroidManifest.xml?",
						3);
			}
		}
	}

	static void trackEvent(final Context mContext, String tag, String event,
			JSONObject jsonObject) {
		if (appKey != null) {

			// The URL is built on the calling thread, so event_ts records the time of the call
			// even if the event is sent later from the database.
			final String urlParams = prepareData(tag, event, jsonObject);

			if (isOnline(mContext)) {

				Thread eventTracking = new Thread() {

					@Override
					public void run() {
						String response = AZNetworkAccess.getStringfromUrl(
								urlParams, mContext);
						// A null response counts as a failure; the URL, timestamp included, is
						// saved for replay.
						if (response == null) {
							saveEvent(mContext, urlParams);
						}
					}
				};

				eventTracking.start();
			} else {
				saveEvent(mContext, urlParams);
				Log("Error: no internet connection!", 3);
			}
		} else {
			Log("Error: appKey not defined!", 3);
		}

	}

	private static void saveEvent(Context mContext, String url) {
		// Each call opens, writes and closes the database; an SQLite error is only logged, and the
		// event is lost.
		try {
			AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
			eventDBAdapter.open();
			eventDBAdapter.createEvent(url);
			eventDBAdapter.close();
		} catch (SQLiteException s) {
			LogException(s);
		}
	}

	private void trackSavedEvents(Context mContext) {
		if (isOnline(mContext)) {
			List<String> eventsList = null;
			try {
				AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
				eventDBAdapter.openRead();
				eventsList = eventDBAdapter.getAllEvents();
				eventDBAdapter.close();
			} catch (SQLException s) {
				LogException(s);
			}

			// eventsList stays null when reading the database fails, and then nothing is sent.
			if (eventsList != null) {
				trackEventsList(mContext, eventsList);
			}
		}
	}

	private static void trackEventsList(final Context mContext,
			final List<String> eventsList) {
		// The count is taken before the thread starts, and the thread reads the list by index.
		final int eventsCount = eventsList.size();

		if (eventsCount > 0) {

			// Sends the stored events in the background
			Thread eventTracking = new Thread() {

				@Override
				public void run() {
					for (int i = 0; i < eventsCount; i++) {
						// Stored events are sent in list order; one that fails again is stored again.
						if (AZNetworkAccess.getStringfromUrl(eventsList.get(i),
								mContext) == null) {
							saveEvent(mContext, eventsList.get(i));
						}
					}
				}
			};

			eventTracking.start();
		}
	}

	private static String prepareData(String tag, String event,
			JSONObject jsonObject) {
		String url = null;
		// Testing mode sends to the sandbox path instead of the live path.
		if (isTesting()) {
			url = "https://www.sdkserver.example/"
					+ "sdk_sandbox" + "/";
		} else {
			url = "https://www.sdkserver.example/"
					+ "sdk" + "/";
		}

		url += "eventTracking";

		String urlParams = "";

		try {
			Uri.Builder uri = Uri.parse(url).buildUpon();

			uri.appendQueryParameter("app_key", appKey);
			uri.appendQueryParameter("sdk_v", "24");

			if (tag != null) {
				uri.appendQueryParameter("tag", tag);
			}
			uri.appendQueryParameter("event", event);

			// Seconds since the epoch, cast to int.
			int event_ts = (int) (System.currentTimeMillis() / 1000L);
			uri.appendQueryParameter("event_ts", String.valueOf(event_ts));

			if (jsonObject != null) {

				// Only one field is added, in priority order impr_id, pkg, referrer. For example,
				// an ad entry with both impr_id and pkg sends only impr_id.
				if (jsonObject.has("impr_id")) {
					uri.appendQueryParameter("impr_id",
							jsonObject.getString("impr_id"));
				}else if (jsonObject.has("pkg")) {
					uri.appendQueryParameter("pkg",
							jsonObject.getString("pkg"));
				}else if (jsonObject.has("referrer")) {
					uri.appendQueryParameter("referrer",
							jsonObject.getString("referrer"));
				}
			}

			urlParams = uri.build().toString();

		} catch (JSONException j) {
			LogException(j);
		}

		// Returns an empty string when a JSON field cannot be read.
		return urlParams;
	}

	/**
	 * Needs mContext, so it can run only after a start method has run.
	 */
	private String prepareAdData(String tag) {

		String url = null;
		if (isTesting()) {
			url = "https://www.sdkserver.example/"
					+ "sdk_sandbox" + "/";
		} else {
			url = "https://www.sdkserver.example/"
					+ "sdk" + "/";
		}

		url += "fetchAd";

		Uri.Builder uri = Uri.parse(url).buildUpon();

		uri.appendQueryParameter("app_key", appKey);
		uri.appendQueryParameter("sdk_v", "24");

		if (tag != null) {
			uri.appendQueryParameter("tag", tag);
		}

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Sent as width x height in pixels, for example 720x1280; istablet and iswifi are added
		// only when true.
		uri.appendQueryParameter("screen", width + "x" + height);
		uri.appendQueryParameter("manufact", Build.MANUFACTURER);
		uri.appendQueryParameter("model", Build.MODEL);
		if (isTablet()) {
			uri.appendQueryParameter("istablet", "1");
		}
		if (isWifiConn(mContext)) {
			uri.appendQueryParameter("iswifi", "1");
		}

		return uri.build().toString();
	}

	static AZImageLoader getImageLoader() {

		return imageLoader;
	}

	private void setAppKey(Context mContext) {
		try {
			appKey = mContext.getResources().getString(
					mContext.getResources().getIdentifier("az_appkey",
							"string", mContext.getPackageName()));
			// Any key that is not exactly 32 characters is rejected as null.
			if (appKey.length() != 32) {
				Log("Error: Wrong appKey!", 3);
				appKey = null;
			}
		} catch (NullPointerException e) {
			// On these failures appKey keeps whatever value it had before.
			Log("Error: appKey not defined!", 3);
		} catch (Resources.NotFoundException e) {
			Log("Error: appKey not defined!", 3);
		}
	}

	/**
	 * When the resources are absent, the defaults are: debug false, testing false, tracking-only
	 * false, preload true.
	 */
	private void setDebuggerOutput(Context mContext) {
		// By default disabled
		try {
			enabledLog = mContext.getResources().getBoolean(
					mContext.getResources().getIdentifier("az_debug", "bool",
							mContext.getPackageName()));
		} catch (NullPointerException e) {
			enabledLog = false;
		} catch (Resources.NotFoundException e) {
			enabledLog = false;
		}
	}
	
	private boolean setTrackingOnly(Context mContext) {
		// By default disabled
		boolean trackingOnly = false;
		try {
			trackingOnly = mContext.getResources().getBoolean(
					mContext.getResources().getIdentifier("az_onlytracking", "bool",
							mContext.getPackageName()));
		} catch (NullPointerException e) {
			trackingOnly = false;
		} catch (Resources.NotFoundException e) {
			trackingOnly = false;
		}
		return trackingOnly;
	}

	private void setTesting(Context mContext) {
		// By default disabled
		try {
			enableTesting = mContext.getResources().getBoolean(
					mContext.getResources().getIdentifier("az_test", "bool",
							mContext.getPackageName()));
		} catch (NullPointerException e) {
			enableTesting = false;
		} catch (Resources.NotFoundException e) {
			enableTesting = false;
		}
	}

	private void setPreloadImages(Context mContext) {
		// By default enabled
		try {
			preloadImages = mContext.getResources()
					.getBoolean(
							mContext.getResources().getIdentifier(
									"az_preload_images", "bool",
									mContext.getPackageName()));
		} catch (NullPointerException e) {
			preloadImages = true;
		} catch (Resources.NotFoundException e) {
			preloadImages = true;
		}
	}

	/**
	 * Loads img_vert and img_hori through the shared loader; listeners fire only for the image
	 * that matches the current orientation. If neither key exists, or the orientation is neither
	 * portrait nor landscape, no listener fires.
	 */
	private static void preloadImages(final JSONObject jsonObject,
			final String tag, final OnAdFetchedListener callbacks) {
		try {
			if (jsonObject.has("img_vert")) {
				getImageLoader().DisplayImage(
						jsonObject.getJSONObject("img_vert")
								.getString("url"), null,
						new AZImageLoader.ImageLoaderCallbacks() {

							@Override
							public void onLoaded() {
								adFetched(Configuration.ORIENTATION_PORTRAIT, callbacks);
							}

							@Override
							public void onImageError(String url) {
								// A portrait load error still counts as fetched when the device is
								// in portrait.
								adFetched(Configuration.ORIENTATION_PORTRAIT, callbacks);
							}
						});
			}
			if (jsonObject.has("img_hori")) {
				getImageLoader().DisplayImage(
						jsonObject.getJSONObject("img_hori")
								.getString("url"), null,
						new AZImageLoader.ImageLoaderCallbacks() {

							@Override
							public void onLoaded() {
								adFetched(Configuration.ORIENTATION_LANDSCAPE, callbacks);
							}

							@Override
							public void onImageError(String url) {
								try {
									int mOrientation = getInstance().mContext
											.getResources()
											.getConfiguration().orientation;

									// A landscape error notifies only if the failing URL is
									// img_hori's own URL and the device is in landscape; the
									// portrait branch also needs img_vert, and if it is missing a
									// JSONException is logged.
									if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
											&& jsonObject.getJSONObject(
													"img_hori").getString("url")
													.equals(url)) {

										if (callbacks != null) {
											callbacks.onAdFetched();
										}
										if (getInstance().mCallbacks != null) {
											getInstance().mCallbacks
													.onFetchedFinished();
										}

									} else if (mOrientation == Configuration.ORIENTATION_PORTRAIT
											&& jsonObject.getJSONObject(
													"img_vert").getString("url")
													.equals(url)) {

										if (callbacks != null) {
											callbacks.onAdFetched();
										}
										if (getInstance().mCallbacks != null) {
											getInstance().mCallbacks
													.onFetchedFinished();
										}
									}
								} catch (JSONException j) {
									LogException(j);
								}

							}
						});
			}

		} catch (JSONException j) {
			LogException(j);
		} catch (NullPointerException n) {
			// Catches, for example, a call to getImageLoader made before start created the loader.
			LogException(n);
		}

	}

	// The image for the current orientation is loaded or failed: the client and the internal
	// listener are told, as img_hori's onImageError does.
	private static void adFetched(int orientation, OnAdFetchedListener callbacks) {
		// Example: a device in landscape that finishes loading img_vert does nothing here; only
		// the img_hori callback notifies.
		if (getInstance().mContext.getResources().getConfiguration().orientation == orientation) {
			if (callbacks != null) {
				callbacks.onAdFetched();
			}
			if (getInstance().mCallbacks != null) {
				getInstance().mCallbacks.onFetchedFinished();
			}
		}
	}

	static boolean isTesting() {
		return enableTesting;
	}

	// Check AndroidManifest Permissions
	private static boolean checkPermission(Context mContext,
			String Permission) {

		boolean hasPermission = false;

		// checkCallingOrSelfPermission reports the permission held by this app or by the IPC
		// caller.
		int res = mContext.checkCallingOrSelfPermission(Permission);
		if (res == PackageManager.PERMISSION_GRANTED) {
			hasPermission = true;

		} else {
			hasPermission = false;
		}

		return hasPermission;
	}

	static void Log(String message, int logLevel) {
		// Levels 0 to 3 map to verbose, debug, warn and error; any other level is dropped, and
		// nothing prints unless az_debug is true.
		if (enabledLog) {
			if (logLevel == 0) {
				android.util.Log.v("AZ - SDK", message);
			} else if (logLevel == 1) {
				android.util.Log.d("AZ - SDK", message);
			} else if (logLevel == 2) {
				android.util.Log.w("AZ - SDK", message);
			} else if (logLevel == 3) {
				android.util.Log.e("AZ - SDK", message);
			}
		}
	}

	static void LogException(Exception message) {
		if (enabledLog) {
			message.printStackTrace();
		}
	}

	private boolean isPackageExisted(String targetPackage) {
		// Scans the whole installed-application list, with flags 0, for each check.
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(targetPackage)) {
				return true;
			}
		}
		return false;
	}

	static void checkReferrer(Context mContext) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The referrer is removed after trackEvent has queued it; if sending fails, trackEvent
		// saves it to the event database.
		if (sharedPreferences.getString("DalnoNixInstallReferrer",
				null) != null) {
			try {
				trackEvent(
						mContext,
						null,
						"app_referrer",
						new JSONObject().put(
								"referrer",
								sharedPreferences.getString(
										"DalnoNixInstallReferrer",
										"")));
			} catch (JSONException e) {
				LogException(e);
			}
			Log("Tracking referrer", 1);
			sharedPreferences.edit()
					.remove("DalnoNixInstallReferrer").commit();
		}
	}

	private static boolean isOnline(Context mContext) {
		boolean online = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A connection that is still being made counts as online.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				online = true;
			} else {
				online = false;
			}
		} catch (SecurityException e) {
			Log("Error: ACCESS_NETWORK_STATE permission denied", 3);
			// Without ACCESS_NETWORK_STATE, the method assumes online so that the work still goes
			// ahead.
			online = true;
		}
		return online;
	}

	private static boolean isWifiConn(Context mContext) {
		boolean connected = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			connected = mWifi != null && mWifi.isConnected();
		} catch (SecurityException e) {
			Log("Error: ACCESS_NETWORK_STATE permission denied", 3);
			// Without the permission, the method reports Wi-Fi, so iswifi=1 is sent.
			connected = true;
		}
		return connected;
	}

	static boolean isTablet() {
		boolean tabletSize = false;
		try {
			// Counts the large and xlarge size classes as tablets; a null mContext gives false
			// through the catch.
			tabletSize = (DalnoNix.getInstance().mContext.getResources()
					.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		} catch (NullPointerException e) {
			LogException(e);
		}
		return tabletSize;
	}

	static boolean itExists(String className) {
		boolean bClassAvailable = false;
		try {

			// Class.forName also initializes the class if it is found.
			Class.forName(className);
			bClassAvailable = true;

		} catch (java.lang.ClassNotFoundException e) {
			bClassAvailable = false;
		}
		return bClassAvailable;
	}

	static int packageVersion(Tracker mTracker) {
		int result = 0;
		try {
			// Returns 3 when MapBuilder can be used and 2 when its class is missing at runtime;
			// the built map is thrown away.
			MapBuilder.createAppView()
					.set("&cd", "Interstitial from ").build();
			result = 3;
		} catch (NoClassDefFoundError e) {
			result = 2;
		}
		return result;
	}
}
