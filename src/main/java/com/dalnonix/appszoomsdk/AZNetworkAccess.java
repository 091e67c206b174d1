/*
 * Both entry points go through get, and getJSONArrayfromURL also parses the body as a JSON array.
 * A non-200 status, an I/O error or unparsable JSON is logged and becomes null, so callers need
 * only test for null. copy is also what the image loader uses to fill its cache files.
 */
package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * HTTP GET requests to the ad server. Every request carries the device id as udid. The system
 * property az.server, when set, replaces the server address (for example http://127.0.0.1:8099/).
 */
class AZNetworkAccess {

	private static final String SERVER = "https://www.sdkserver.example/";

	static JSONArray getJSONArrayfromURL(String url, Context context) {
		try {
			String response = get(url);
			return response == null ? null : new JSONArray(response);
		} catch (JSONException j) {
			DalnoNix.LogException(j);
			return null;
		}
	}

	static String getStringfromUrl(String url, Context context) {
		return get(url);
	}

	// The body of a 200 answer, else null
	private static String get(String url) {
		String server = System.getProperty("az.server");
		if (server != null && url.startsWith(SERVER)) {
			url = server + url.substring(SERVER.length());
		}
		// Uri.Builder keeps any query already in the URL and encodes the id as one more parameter.
		url = Uri.parse(url).buildUpon()
				.appendQueryParameter("udid", DalnoNix.getOpenUDID()).build()
				.toString();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 counts as a failure, even another 2xx.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DalnoNix.Log("Error: HTTP " + connection.getResponseCode() + " for " + url, 3);
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(connection.getInputStream(), body);
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (IOException e) {
			DalnoNix.LogException(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Both streams are closed even when a read or write throws, so the caller gives up ownership
	 * of both.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
