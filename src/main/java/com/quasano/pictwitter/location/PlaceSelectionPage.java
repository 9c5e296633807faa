/*
 * On creation the page either starts GetPlaces or shows the place list that is already cached.
 * GetPlaces posts the picture's coordinates to the server, turns the returned array into
 * PlacesListRow objects, caches them in PicPostingPage.placeitemList and shows them. Picking a row
 * or confirming typed text goes through selectPlace, which writes the choice to PicPostingPage's
 * static fields and closes the page.
 */
package com.quasano.pictwitter.location;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.PicPostingPage;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Lists the places near the picture's location (PicPostingPage.mLatitude/mLongitude) and lets
 * the user pick one or type a new one. The choice goes back through PicPostingPage's static
 * fields; a typed place has no placeID, and the server makes it a place when the picture is sent.
 * The list is kept in PicPostingPage.placeitemList, so it is loaded once per post.
 */
public class PlaceSelectionPage extends Activity {
	private ListView placesListView;
	private EditText placeInput;
	private View loadingRow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_selection_page);

		placesListView = (ListView)findViewById(R.id.places_list);
		placeInput = (EditText)findViewById(R.id.place_input);
		// The loading row shows while places are being fetched and is hidden once they are shown
		// or the fetch fails.
		loadingRow = findViewById(R.id.pic_stream_loading);

		Button okBt = (Button)findViewById(R.id.place_ok_bt);
		okBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming turns input made only of spaces into an empty name, which triggers the
				// prompt instead of being picked.
				String name = placeInput.getText().toString().trim();
				if (name.length() == 0) {
					HttpUtils.toastMsg(getString(R.string.plz_input_location), PlaceSelectionPage.this);
				} else {
					// A typed place has no id, street or city, so those are cleared in case an
					// earlier pick set them.
					selectPlace(null, name, null, null);
				}
			}
		});

		placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same static list that backs the adapter, so the two
				// must stay the same list.
				PlacesListRow row = PicPostingPage.placeitemList.get(position);
				selectPlace(row.getPlaceID(), row.getPlaceName(), row.getStreet(), row.getCity());
			}
		});

		// A null list means no fetch has succeeded yet in this post, while an empty list means the
		// server found no places and no new fetch is made.
		if (PicPostingPage.placeitemList == null) {
			// The coordinates are sent as strings, because they become request parameters.
			new GetPlaces().execute(String.valueOf(PicPostingPage.mLatitude), String.valueOf(PicPostingPage.mLongitude));
		} else {
			showPlaces();
		}
	}

	private void selectPlace(String id, String name, String street, String city) {
		PicPostingPage.placeID = id;
		PicPostingPage.placeName = name;
		PicPostingPage.street = street;
		PicPostingPage.cityName = city;
		// The button is updated only if the posting page has set it.
		if (PicPostingPage.whereBt != null) {
			PicPostingPage.whereBt.setText(name);
		}
		finish();
	}

	private void showPlaces() {
		loadingRow.setVisibility(View.GONE);
		// Resource 0 works because getView is overridden and inflates the row layout itself.
		placesListView.setAdapter(new ArrayAdapter<PlacesListRow>(this, 0, PicPostingPage.placeitemList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused when the list recycles them, and only their two texts are set
				// again.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.places_list_row, null);
				}
				PlacesListRow row = getItem(position);
				((TextView)convertView.findViewById(R.id.place_name)).setText(row.getPlaceName());
				((TextView)convertView.findViewById(R.id.place_address)).setText(row.getAddress());
				return convertView;
			}
		});
	}

	private class GetPlaces extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... latLon) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "getPlaces"));
			nameValuePairs.add(new BasicNameValuePair("Latitude", latLon[0]));
			nameValuePairs.add(new BasicNameValuePair("Longitude", latLon[1]));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// A null array means the request or its response failed, and the list stays null, so
			// opening the page again tries again.
			JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, PlaceSelectionPage.this);
			if (dataJSON == null) {
				loadingRow.setVisibility(View.GONE);
				HttpUtils.toastMsg(getString(R.string.connection_fail), PlaceSelectionPage.this);
				return;
			}
			List<PlacesListRow> places = new ArrayList<PlacesListRow>();
			// One try covers the whole loop, so a bad entry stops the parsing and the rows read
			// before it are still shown.
			try {
				for (int i = 0; i < dataJSON.length(); i++) {
					places.add(new PlacesListRow(dataJSON.getJSONObject(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is cached even if it is empty or partial, and later visits in the same
			// post show it without a new request.
			PicPostingPage.placeitemList = places;
			showPlaces();
		}
	}
}
