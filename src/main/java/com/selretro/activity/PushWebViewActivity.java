package com.selretro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selretro.haohuashoubiao.R;

/**
 * Shows the page that a push notification points at.
 */
public class PushWebViewActivity extends BaseActivity {
	private static final String EXTRA_URL = "url";

	/** Started from a notification, so it opens in a new task. */
	public static Intent createIntent(Context context, String url) {
		Intent intent = new Intent(context, PushWebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		// Needed to start an Activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		// Links on the page open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The url extra set by createIntent; an intent built without it passes null here.
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
