/*
 * Lets the user edit profile background details (gender, birth date, career, city and description)
 * as preferences and send them to the server. An optional "purpose" intent extra adapts the screen
 * for registration or for filling in missing data. Each field handler updates its summary, and on
 * a real change it sets infoChanged. The save button checks lengths, opens PicStream when
 * registering, and then either posts the values with AsyncSaveInfo or just closes. Saving reads
 * the values back from the summaries, so each summary must mirror what the user entered.
 */
package com.quasano.pictwitter.settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.quasano.pictwitter.PicStream;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BackgroundSettings extends PreferenceActivity implements DatePickerDialog.OnDateSetListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * Values of the "purpose" extra. REGISTER and MISSING change the button text and show the
	 * intro instead of the title. REGISTER also opens PicStream on save and skips the success
	 * toast.
	 */
	public static final int PURPOSE_SETTING = 0;
	public static final int PURPOSE_REGISTER = 1;
	public static final int PURPOSE_MISSING = 2;
	/**
	 * Length limits, checked against the summaries before saving. A longer value blocks the save
	 * and shows a toast.
	 */
	private static final int BG_CAREER_CHAR_LIMIT = 50;
	private static final int BG_CITY_CHAR_LIMIT = 50;
	private static final int BG_DESC_CHAR_LIMIT = 100;
	
	private ListPreference gender;
	private Preference bdate;
	/**
	 * Start values for the date picker. mMonth is 0-based like Calendar.MONTH, so 0 means January.
	 */
	private int mYear = 1980, mMonth = 0, mDay = 1; 
	private EditTextPreference career, city, description;
	/**
	 * Set by onPreferenceChange. It decides whether save sends a request or only closes the
	 * screen.
	 */
	private boolean infoChanged = false;
	private int purpose = PURPOSE_SETTING;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersettings_background);
		addPreferencesFromResource(R.xml.usersettings_background_prefs);
		
	  	Bundle ex = getIntent().getExtras();  
	  	if (ex != null) {
	  		if (ex.containsKey("purpose"))
	  			purpose = ex.getInt("purpose");
	  	}
	  	
	  	setupPerPurpose();
	  	
	  	// remember this has been set
	  	new ProfileUtils(this).remmemberBackgroundSet();
		
	  	Button nb = (Button) findViewById(R.id.save_bt);
	  	// onClickLis is set by a field initializer, so it is already non-null when onCreate runs,
	  	// even though it is declared further down.
	  	nb.setOnClickListener(onClickLis);
		
		gender = (ListPreference) findPreference("background_gender");
		gender.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object newValue) {
					boolean res = true;
					String val = (String) newValue;
					// The list values must be index strings into genderArray, so value "1" shows
					// gs[1] as the summary. Picking the current value again changes neither the
					// summary nor the change flag.
					if (val != null && !val.equals(gender.getValue())) {
						String[] gs = getResources().getStringArray(R.array.genderArray);
						int i = Integer.parseInt(val);
						p.setSummary(gs[i]);
						res = BackgroundSettings.this.onPreferenceChange(p, newValue);
					}
					return res;
				}
			}
		);
		
		// set date response
		bdate = findPreference("background_bdate");
				
		career = (EditTextPreference) findPreference("background_career");
		career.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object newValue) {
					boolean res = true;
					String val = (String) newValue;
					// The summary is updated even when the text is unchanged, because the length
					// checks and the save request read summaries, not the stored text.
					p.setSummary(val);
					if (val != null && !val.equals(career.getText()))
						res = BackgroundSettings.this.onPreferenceChange(p, newValue);
					return res;
				}	
			}
		);
		
		city = (EditTextPreference) findPreference("background_city");
		city.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object newValue) {
					boolean res = true;
					String val = (String) newValue;
					p.setSummary(val);
					if (val != null && !val.equals(city.getText()))
						res = BackgroundSettings.this.onPreferenceChange(p, newValue);
					return res;
				}	
			}
		);
		
		description = (EditTextPreference) findPreference("background_desc");
		description.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object newValue) {
					boolean res = true;
					String val = (String) newValue;
					p.setSummary(val);
					if (val != null && !val.equals(description.getText()))
						res = BackgroundSettings.this.onPreferenceChange(p, newValue);
					return res;
				}	
			}
		);
		
		initValues();
	}
	
	/************************************************************
	************************** Logic ****************************
	*************************************************************/
	
	private void setupPerPurpose() {
		
		Button nb = (Button) findViewById(R.id.save_bt);
		TextView it = (TextView) findViewById(R.id.background_intro_text);
		TextView tt = (TextView) findViewById(R.id.background_title_text);
		
		switch (purpose) {
		case PURPOSE_REGISTER:
			nb.setText(getString(R.string.ok));
			it.setVisibility(View.VISIBLE);
			tt.setVisibility(View.GONE);
			break;
		case PURPOSE_MISSING:
			nb.setText(getString(R.string.ok));
			it.setVisibility(View.VISIBLE);
			tt.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	private void initValues() {
		
		// Fills the summaries from stored values so that validation and saving see them even if
		// the user edits nothing.
		String t = (String) gender.getEntry();
		if (t != null)
			gender.setSummary(t);
		
		t = career.getText();
		if (t != null)
			career.setSummary(t);
		
		t = city.getText();
		if (t != null)
			city.setSummary(t);
		
		t = description.getText();
		if (t != null)
			description.setSummary(t);
		
		String bd = bdate.getSharedPreferences().getString("background_bdate", null);
		if (bd != null && bd.length() > 0) {
			bdate.setSummary(bd);
	    	try {
		        // Parsing ignores field width when the fields are separated, so the unpadded
		        // "1990-3-5" written by onDateSet is still read. A parse failure keeps the 1980,
		        // January, 1 defaults.
		        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			    Date input = df.parse(bd);
			    Calendar dob = Calendar.getInstance();  
			    dob.setTime(input);
			    mYear = dob.get(Calendar.YEAR);
			    mMonth = dob.get(Calendar.MONTH);
			    mDay = dob.get(Calendar.DAY_OF_MONTH);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == bdate) {
            showDatePicker();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    private void showDatePicker() {
    	// Out-of-range start values fall back to defaults: a year below 1900 becomes 1980, a month
    	// outside 0 to 11 becomes 0, and a day outside 1 to 31 becomes 1.
    	if (mYear < 1900) mYear = 1980;
    	if (mMonth < 0 || mMonth > 11) mMonth = 0;
    	if (mDay < 1 || mDay > 31) mDay = 1;
        DatePickerDialog dpd = new DatePickerDialog(this, this, mYear, mMonth, mDay);
        dpd.show();
    }

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		
		// The picker's month is 0-based, hence the +1. Picking 5 March 1990 gives month 2 and the
		// summary "1990-3-5", with no zero padding.
		String sum = new StringBuilder(String.valueOf(mYear)).append("-")
				.append(mMonth + 1).append("-").append(mDay).toString();
		
		bdate.setSummary(sum);
		// bdate is a plain Preference with no editor of its own, so the picked date is written to
		// shared preferences under its key here.
		SharedPreferences.Editor editor = bdate.getSharedPreferences().edit();
		editor.putString("background_bdate", sum);
		editor.commit();
		
		// Called directly because bdate has no change listener attached. This marks the form as
		// changed.
		onPreferenceChange(bdate, sum);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i("pref changed", "true");
		infoChanged = true;
		// Returning true lets each editor keep its new value. Any change, even one undone later,
		// forces a save request.
		return true;
	}
	
	// on save: go to pic stream when registering, then save changes or close
	private View.OnClickListener onClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.save_bt:
					if (validateStringInput()) {
						// When registering, PicStream is started first. The save below still runs
						// and closes this activity afterwards.
						if (purpose == PURPOSE_REGISTER) {
							Intent intent = new Intent().setClass(BackgroundSettings.this, PicStream.class);
							intent.putExtra("isRegister", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}

						if (infoChanged)
							new AsyncSaveInfo().execute();
						else
							finish();
					}
					break;
			}
		}
	};
	
	/**
	 * Checks career, city and description in that order and toasts only the first one that is too
	 * long. For example, a 51-character career fails before city is looked at. Null summaries
	 * pass.
	 */
	private boolean validateStringInput() {
		boolean res = false;

		String c = (String) career.getSummary();
		if (c != null && c.length() > BG_CAREER_CHAR_LIMIT) 
			HttpUtils.toastMsg(getString(R.string.invalid_career), this);
		else {
			String ct = (String) city.getSummary();
			if (ct != null && ct.length() > BG_CITY_CHAR_LIMIT) 
				HttpUtils.toastMsg(getString(R.string.invalid_city), this);
			else {
				String desc = (String) description.getSummary();
				if (desc != null && desc.length() > BG_DESC_CHAR_LIMIT) 
					HttpUtils.toastMsg(getString(R.string.invalid_desc), this);
				else
					res = true;
			}
		}
		
		return res;
	}

	/**************************************************************
	************************* Async tasks *************************
	***************************************************************/
	
	/*
	 * Async save background info
	 */
	private class AsyncSaveInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... infos) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "editprofile"));
			nameValuePairs.add(new BasicNameValuePair("Background", "1"));
			// Fields with a null value are left out. City, career and description are URL-encoded,
			// while gender and birth date are sent unchanged.
			String g = gender.getValue();
			if (g != null)
				nameValuePairs.add(new BasicNameValuePair("Gender", g));
			String bd = (String) bdate.getSummary();
			if (bd != null)
				nameValuePairs.add(new BasicNameValuePair("BirthDate", bd));
			String c = (String) city.getSummary();
			if (c != null)
				nameValuePairs.add(new BasicNameValuePair("City", URLEncoder.encode(c)));
			String ca = (String) career.getSummary();
			if (ca != null)
				nameValuePairs.add(new BasicNameValuePair("Career", URLEncoder.encode(ca)));
			String desc = (String) description.getSummary();
			if (desc != null)
				nameValuePairs.add(new BasicNameValuePair("Description", URLEncoder.encode(desc)));
			
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}
		
		@Override
		protected void onPostExecute(String data) {
			JSONObject result = ErrorHandling.handleJObjResponse(data, BackgroundSettings.this);
			// If a failed reply has a readable errmsg, the screen stays open. If that parse
			// throws, a generic failure toast is shown and the activity still closes.
			if (result == null) {
				try {
					String r = new JSONObject(data).getString("errmsg");
					HttpUtils.toastMsg(r, BackgroundSettings.this);
					// stay open so the user can retry
					return;
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtils.toastMsg(getString(R.string.background_save_failed), BackgroundSettings.this);
				}
			} else {
				if (purpose != PURPOSE_REGISTER) {  // no notify only when register
					HttpUtils.toastMsg(getString(R.string.background_saved), BackgroundSettings.this);
				}				
			}
			finish();
		}
	}
}
