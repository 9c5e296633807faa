/*
 * Lists the settings entries by name and opens the screen paired with the tapped row. The one row
 * without a screen opens a dialog that edits the camera preferences through CameraUtils. ROWS
 * holds each row's text and SCREENS its target at the same index, so the list position picks both.
 */
package com.quasano.pictwitter.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.searchusers.UserLookUpMain;

/**
 * The settings that the stream's menu opens: each row opens its settings screen, and the camera
 * row keeps the two camera choices that CameraView reads.
 */
public class UserSettings extends Activity {
	/**
	 * Must keep the same length and order as SCREENS. The list has no header, so a row's position
	 * indexes both arrays directly.
	 */
	private static final int[] ROWS = { R.string.setting_search_friend, R.string.setting_info,
			R.string.setting_background, R.string.setting_notify, R.string.setting_privacy,
			R.string.setting_ui_pref, R.string.about };
	// null: the camera choices, set here
	private static final Class<?>[] SCREENS = { UserLookUpMain.class, InfoSettings.class,
			BackgroundSettings.class, NotifySettings.class, PrivacySettings.class, null, About.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersettings);
		// The names are resolved when the screen is created, so they follow the current locale's
		// strings.
		String[] names = new String[ROWS.length];
		for (int i = 0; i < ROWS.length; i++) {
			names[i] = getString(ROWS[i]);
		}
		ListView list = (ListView) findViewById(R.id.settings_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 5, the UI preference row, is the only null entry.
				if (SCREENS[position] == null) {
					cameraPrefsDialog();
				} else {
					// BackgroundSettings opens in its settings mode when no purpose is given
					startActivity(new Intent().setClass(UserSettings.this, SCREENS[position]));
				}
			}
		});
	}

	private void cameraPrefsDialog() {
		View prefs = getLayoutInflater().inflate(R.layout.usersettings_ui_pref, null);
		final CheckBox sysCam = (CheckBox) prefs.findViewById(R.id.setting_pref_use_sys_cam_check);
		final CheckBox noSound = (CheckBox) prefs.findViewById(R.id.setting_pref_turn_off_shutter_sound_check);
		// The checkboxes start from the stored values, and both are written only on OK. Cancel, or
		// dismissing the dialog, leaves the stored choices as they were.
		sysCam.setChecked(CameraUtils.prefUseSysCam(this));
		noSound.setChecked(CameraUtils.prefTurnOffShutterSound(this));
		new AlertDialog.Builder(this).setTitle(getString(R.string.setting_ui_pref)).setView(prefs)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CameraUtils.rememberUseSysCam(UserSettings.this, sysCam.isChecked());
						CameraUtils.rememberTurnOffShutterSound(UserSettings.this, noSound.isChecked());
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}
}
