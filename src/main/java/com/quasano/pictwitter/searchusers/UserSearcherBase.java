/*
 * Base activity whose followAllListener asks the subclass's UserAsyncSearch to follow every listed
 * user, so getSync must not return null.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.view.View;

public abstract class UserSearcherBase extends Activity {
	
	protected abstract UserAsyncSearch getSync();
	
	// follow all listener
	protected View.OnClickListener followAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserAsyncSearch us = getSync();
			us.followAll();
		}
	};
	
}
