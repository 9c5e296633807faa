/*
 * Screen that takes a tag typed by the user and hands it to a TagsUtils bound to the tags list
 * view. setupSearch wires the views once the layout is set, and the button handler rejects blank
 * text, hides the keyboard, then passes the trimmed text on.
 */
package com.quasano.pictwitter.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.tags.TagsUtils;
import com.quasano.pictwitter.util.HttpUtils;

public class SearchPics extends Activity{
	private Button searchBt;
	private EditText searchInput;
	private TagsUtils tagsUtils;
	private ListView tagsListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_pics);
		setupSearch();
	}

	private void setupSearch() {
		tagsListView = (ListView) findViewById(R.id.tags_list);
		// TagsUtils is given the list view up front, so it can only be built after setContentView
		// has inflated tags_list.
		tagsUtils = new TagsUtils(this, tagsListView);

		searchBt = (Button) findViewById(R.id.pic_search_bt);
		searchInput = (EditText) findViewById(R.id.pic_search_input);

		searchBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tag = searchInput.getText().toString();
				// An empty field, or one of spaces only, shows a toast and nothing is searched.
				if (tag == null || tag.trim().length() == 0) {
					HttpUtils.toastMsg(getString(R.string.pic_search_missing), SearchPics.this);
					return;
				} else {
					finishInput();
					tag = tag.trim();
					tagsUtils.searchTags(tag);
				}
			}
		});
		searchInput.requestFocus();
	}

	private void finishInput() {
		// Focus moves to the dummy layout first so the input loses it; getCurrentFocus then yields
		// the dummy's window token, which is used to hide the keyboard.
		LinearLayout dummyFocusable = (LinearLayout) findViewById(R.id.dummy_focusable);
		dummyFocusable.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}

}
