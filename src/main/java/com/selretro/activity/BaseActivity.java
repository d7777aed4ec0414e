package com.selretro.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selretro.http.AsyncHttpClient;

/**
 * Base of the app's screens: sets up ImageLoader before the first picture shows and hands out the
 * one HTTP client that the screens and their fragments share.
 */
public class BaseActivity extends FragmentActivity {
	private static AsyncHttpClient sHttpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
	}

	public AsyncHttpClient getHttpClient() {
		synchronized (BaseActivity.class) {
			if (sHttpClient == null) {
				sHttpClient = new AsyncHttpClient();
			}
			return sHttpClient;
		}
	}
}
