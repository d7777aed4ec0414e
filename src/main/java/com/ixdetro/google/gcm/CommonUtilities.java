/*
 * Static constants shared by the push code: a log tag, a server URL and a sender ID.
 */
package com.ixdetro.google.gcm;

public final class CommonUtilities {
	public static final String TAG = "PUSHAPP";
	public static final String SERVER_URL = "http://push.example/v1/gcm/device";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

}
