package com.quasano.pictwitter.share.flickr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.quasano.pictwitter.R;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * This activity provides a WebView to the user for signing into Flickr to
 * obtain access privileges for the application.  It uses the Activity
 * framework's onSaveInstanceState() callback to serialize the WebView state
 * when the activity is stopped/destroyed.
 * 
 * Flickr's external authentication API is used to get the user logged in and
 * authenticated with the application.  Once the authentication token is 
 * received, it is stored in the application manager.
 * 
 */
public class AuthenticationActivity extends Activity {
	
	private URL authUrl;			// The URL to send to WebView
	private AuthInterface authInterface;			// Flickr's authentication interface
	private String frob = "";			// The frob to use to authenticate
	private WebView view;			//  auth page
	private static final String TAG = "AuthenticationActivity";
	private ImageView loadingImageView;
	
	/**
	 * Messages come from the WebViewClient callbacks: what 0 shows the loading image and starts
	 * its animation, what 1 hides it. Other values are ignored.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 0){
        		// A sign-in flow fires several page starts in a row, so the animation is only
        		// started when the image is not already showing.
        		if(loadingImageView.getVisibility() != View.VISIBLE){
        			loadingImageView.setVisibility(View.VISIBLE);
        			
        			AnimationDrawable frameAnimation =
        			(AnimationDrawable) loadingImageView.getDrawable();
        			frameAnimation.start();
        		}
        	}else if(msg.what == 1){
        		loadingImageView.setVisibility(View.GONE);
        	}
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flickr_authentication);

		view = (WebView)findViewById(R.id.authPage);
		loadingImageView = (ImageView)findViewById(R.id.loadingImageView);
		view.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mHandler.sendEmptyMessage(0);
			}
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
				// Only the Flickr login and its sign-in providers are loaded inside the WebView
				String host = Uri.parse(url).getHost();
				// Only these exact hosts, compared without case, load inside the WebView. Any
				// other host, including subdomains not listed and URLs with no host, is
				// refused and opened nowhere.
				if(host!=null && (host.equalsIgnoreCase("www.yahoo.com") || host.equalsIgnoreCase("www.flickr.com") || host.equalsIgnoreCase("api.flickr.com") || host.equalsIgnoreCase("m.flickr.com") || host.equalsIgnoreCase("mlogin.yahoo.com") || host.equalsIgnoreCase("www.facebook.com") || host.equalsIgnoreCase("www.google.com")  || host.equalsIgnoreCase("accounts.google.com")  || host.equalsIgnoreCase("open.login.yahoo.com")))
                    return false;
                else
                    return true;
            }
			@Override
			public void onPageFinished(WebView view, String url) {
				mHandler.sendEmptyMessage(1);
			}
		});
		WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
		// If available, restore WebView state from saved instance, with the interface and the frob
		// that the restored page is signing in
		if (savedInstanceState != null) {
			view.restoreState(savedInstanceState);
			authInterface = FlickrManager.getSingleton().getFlickrInterface().getAuthInterface();
			frob = savedInstanceState.getString("frob");
		} else {
			authUrl = authenticate();
			// A null URL means the frob or URL could not be obtained. The caller gets
			// RESULT_CANCELED.
			if (authUrl == null) {
				Log.e(TAG, "Authentication failure");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
	        view.loadUrl(authUrl.toExternalForm());
		}
		Button finishAuthButton = (Button) findViewById(R.id.doneButton);
		// The token exchange only works once the user has approved the frob in the page. Pressing
		// Done earlier yields a null Auth and cancels.
		finishAuthButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/*
				 * User has (presumably) signed in so get the auth information
				 * from Flickr using the interface and store in the application
				 * manager.
				 */
				Auth auth = finishAuth();
				if (auth == null) {
					Log.e(TAG, "Authentication interface could not be obtained");
					FlickrManager.getSingleton().setAuthInterface(null);
					setResult(RESULT_CANCELED);
					finish();
				} else {
					// Success (in the authentication, not the finish() call)
					Log.d(TAG, "Authentication succeeded");
					FlickrManager.getSingleton().setAuthInterface(auth);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	/*
	 * Called when destroying the activity or changing state to store the
	 * WebView state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		// The WebView state and the frob go into the bundle; onCreate gets the authInterface again.
		view.saveState(state);
		state.putString("frob", frob);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Back first walks the WebView history. It leaves the activity only when there is no page
	    // to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && view.canGoBack()) { 
	    	view.goBack(); 
	        return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	} 
	
	/**
	 * This function obtains an authentication interface from Flickr. In the
	 * process, a frob is obtained which is used to build the authentication
	 * request to Flickr.
	 * 
	 * @return A URL representing the authentication request to Flickr.
	 */
	private URL authenticate() {
		URL url = null;
		
		try {
			Log.d(TAG, "Obtaining authentication interface");
			authInterface = FlickrManager.getSingleton().getFlickrInterface().getAuthInterface();
			frob = authInterface.getFrob();
			Log.d(TAG, "Building authentication URL");
			url = authInterface.buildAuthenticationUrl(Permission.WRITE, frob);
		} catch (FlickrException e) {
			Log.e(TAG, e.getMessage());
			url = null;
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
			url = null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			url = null;
		}
		return url;
	}
	
	/**
	 * After signing into Flickr, call this function to get the authentication
	 * information from Flickr. It will use the same authentication interface
	 * used previously to obtain the interface object, authentication token,
	 * and user/application permissions from Flickr.
	 * 
	 * @return An Auth object with information about the authentication session.
	 */
	private Auth finishAuth() {
		Auth auth = null;
		
		try {
			auth = authInterface.getToken(frob);
			Log.d(TAG, "Checking authentication...");
			auth = authInterface.checkToken(auth.getToken());
			Log.d(TAG, "Authentication valid.");
		} catch (FlickrException e) {
			Log.e(TAG, e.getMessage());
			auth = null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			auth = null;
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
			auth = null;
		}
		
		return auth;
	}
}
