/*
 * Shows the installed app's version name on the about page, read from the package manager when the
 * activity is created.
 */
package com.quasano.pictwitter.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.quasano.pictwitter.R;

public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_page);
		
	    String v = "";
	    PackageInfo info = null;
    	// If the package lookup fails, the text is the version label followed by ": " and nothing
    	// else.
    	try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    if (info != null) 
	    	v = info.versionName;
	    TextView vertiontext = (TextView) findViewById(R.id.version_text);
	    String t = new StringBuilder(getString(R.string.version)).append(": ").append(v).toString();
	    vertiontext.setText(t);
	}
}
