/*
 * Loads the page named by the "url" extra in a WebView with JavaScript on, and keeps navigation
 * inside it until a page redirects to the app's callback scheme. That URL is handed to
 * OAuthCallback as the data of an explicit VIEW intent, and this screen closes.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.share.OAuthCallback;

//Shows a network's sign-in page (extra "url"); its redirect to the app's oauthcallback scheme goes to OAuthCallback
public class WebViewActivity extends Activity {
	private static final String CALLBACK_SCHEME = "com.quasano.pictwitter.oauthcallback";
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_SCHEME + ":")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), WebViewActivity.this, OAuthCallback.class);
					startActivity(intent);
					// Returning true stops the WebView from loading the callback URL, and
					// finishing keeps the sign-in page off the back stack.
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and leaves only from the first page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
