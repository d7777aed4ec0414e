package com.selretro.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selretro.http.AsyncHttpClient;

/**
 * Base of the app's screens: sets up ImageLoader before the first picture shows and hands out the
 * HTTP client that the screen and its fragments share.
 */
public class BaseActivity extends FragmentActivity {
	private AsyncHttpClient mHttpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is one instance for the process; only the first screen created runs init,
		// and later ones skip it.
		if (!imageLoader.isInited()) {
			// The application context, so the loader does not hold on to this Activity.
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
	}

	public AsyncHttpClient getHttpClient() {
		// Created on first use and kept for this Activity's life; the check is not synchronized.
		if (mHttpClient == null) {
			mHttpClient = new AsyncHttpClient();
		}
		return mHttpClient;
	}
}
