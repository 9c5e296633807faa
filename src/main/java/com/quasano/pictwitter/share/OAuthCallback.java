/*
 * Routes a sign-in redirect to the matching network's getAccessToken, hands it the waiting
 * follow-up action, and finishes without showing anything.
 */
package com.quasano.pictwitter.share;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.quasano.pictwitter.sina.WeiboUtils;
import com.quasano.pictwitter.util.SKaixinMain;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;

/**
 * Receives a network's sign-in redirect (com.quasano.pictwitter.oauthcallback://HOST?...). The host
 * names the network: twitter, qweibo or kaixin; none means Sina Weibo. postAuthDo, set by whoever
 * opened the sign-in page, runs once the access token is had.
 */
public class OAuthCallback extends Activity {
	public static Share2Renren.PostDo postAuthDo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		// The pending action is taken and cleared before dispatch, so a later redirect cannot run
		// it again. With no URI the action is simply dropped.
		Share2Renren.PostDo pd = postAuthDo;
		postAuthDo = null;
		if (uri != null) {
			String host = uri.getHost();
			if ("twitter".equals(host)) {
				ShareTwitter.getAccessToken(this, uri, pd);
			} else if ("qweibo".equals(host)) {
				QWeiboMain.getAccessToken(this, uri, pd);
			} else if ("kaixin".equals(host)) {
				SKaixinMain.getAccessToken(this, uri, pd);
			} else {
				WeiboUtils.getAccessToken(this, uri, pd);
			}
		}
		finish();
	}
}
