package com.ixdetro.google.gcm;

import static com.ixdetro.google.gcm.CommonUtilities.SERVER_URL;
import static com.ixdetro.google.gcm.CommonUtilities.TAG;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.selretro.utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the push server about this device's GCM registration id. Does network I/O: call it off the
 * UI thread.
 */
public final class ServerUtilities {
	/**
	 * Applies to both connecting and reading, in milliseconds: 10 seconds each.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Registers the id with the server and, when the server takes it, marks it registered.
	 */
	public static boolean register(Context context, String regId) {
		try {
			post(SERVER_URL + "/register", regId);
			// Reached only when post returned, that is, when the server answered 200.
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "register on server failed: " + e);
			return false;
		}
	}

	/**
	 * Asks the server to drop the id and clears the mark.
	 */
	public static void unregister(Context context, String regId) {
		try {
			post(SERVER_URL + "/unregister", regId);
			// Skipped when the post throws, so on failure the mark stays as it was.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			LogUtil.e(TAG, "unregister on server failed: " + e);
		}
	}

	private static void post(String endpoint, String regId) throws IOException {
		// The id is the only form field, encoded before the byte count is taken for the
		// fixed-length body.
		byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Must come before getOutputStream; exactly body.length bytes are then sent.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			// Any status other than 200 is a failure, other 2xx codes included.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			conn.disconnect();
		}
	}
}
