/*
 * Drives the settings screens, the stream menu that leads to them, and the launcher's rating
 * prompt through Robolectric. Each test then checks the server's `Store.User` record, the in-app
 * `User` singleton, SharedPreferences, toasts or started intents. The helpers open activities with
 * `setup()`, click views, type text and tap preference rows to get the dialog they open. Every
 * step that can start work ends with `idle()` before anything is asserted. The rating tests seed
 * the "apprater" preferences with a launch count and a first-launch time, which decides whether
 * `WorldView` asks for a rating.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.notifications.PersonalMessagePage;
import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.picprocessing.ImageCropView;
import com.quasano.pictwitter.searchusers.UserLookUpMain;
import com.quasano.pictwitter.settings.About;
import com.quasano.pictwitter.settings.BackgroundSettings;
import com.quasano.pictwitter.settings.InfoSettings;
import com.quasano.pictwitter.settings.NotifySettings;
import com.quasano.pictwitter.settings.PrivacySettings;
import com.quasano.pictwitter.settings.UserSettings;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

public class SettingsTest extends StandInTest {

	/**
	 * Runs the full create/start/resume lifecycle with the given intent, then calls `idle()`
	 * before returning, so callers always see the activity as it stands after start-up.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * Builds a plain explicit intent for `c`, for screens that need no extras.
	 */
	private static <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(context(), c));
	}

	/**
	 * Calls `idle()` after the click, so a toast, result code or started activity caused by the
	 * click is in place when the caller asserts.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Only sets the text and does not idle: typing alone triggers nothing the tests wait on, and
	 * the value is read when a later `click` submits it.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps a preference's row; gives the dialog it opens. */
	private static Dialog tap(PreferenceActivity a, String key) {
		// Matches rows by identity against the object `findPreference(key)` returns and clicks
		// with position and id both `i`. If no row matches, nothing is clicked and the result is
		// whatever dialog was opened last, possibly null.
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == a.findPreference(key))
				list.performItemClick(null, i, i);
		return ShadowDialog.getLatestDialog();
	}

	private static void enter(PreferenceActivity a, String key, String value) {
		// Opens the EditTextPreference's dialog, replaces its text and presses OK, so the
		// preference stores and handles the new value like a real edit.
		AlertDialog dialog = (AlertDialog) tap(a, key);
		((EditTextPreference) a.findPreference(key)).getEditText().setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The button opens an alert with `old_pw` and `new_pw` fields; the positive button submits
	 * both, and the caller reads the toast to see whether the server accepted them.
	 */
	private void changePassword(InfoSettings info, String old, String now) {
		click(info, R.id.change_pw_bt);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.old_pw)).setText(old);
		((EditText) dialog.findViewById(R.id.new_pw)).setText(now);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void streamMenuOpensTheSettingsWhoseRowsOpenEachScreenAndKeepTheCameraChoices() throws Exception {
		logOn(user("ann@example.com", "ann", "secret"));
		PicStream stream = open(PicStream.class);
		// Menu item 3 only records the start of `UserSettings`; the next line opens it from that
		// very intent.
		shadowOf(stream).clickMenuItem(3);
		UserSettings settings = open(UserSettings.class, shadowOf(stream).getNextStartedActivity());
		ListView rows = settings.findViewById(R.id.settings_list);
		// Index `i` matches row `i` of the settings list. The null at 5 marks the row that opens
		// the camera dialog instead of a screen, so no started intent is checked for it.
		Class<?>[] screens = { UserLookUpMain.class, InfoSettings.class, BackgroundSettings.class, NotifySettings.class,
				PrivacySettings.class, null, About.class };
		for (int i = 0; i < screens.length; i++) {
			rows.performItemClick(null, i, i);
			if (screens[i] != null)
				assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		// Row 6 starts an activity rather than a dialog, so the latest alert dialog is still the
		// camera one that row 5 opened.
		AlertDialog camera = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) camera.findViewById(R.id.setting_pref_use_sys_cam_check)).setChecked(true);
		((CheckBox) camera.findViewById(R.id.setting_pref_turn_off_shutter_sound_check)).setChecked(true);
		camera.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Reads the choices back through `CameraUtils`, proving the positive button stored them
		// and did not just close the dialog.
		assertTrue(CameraUtils.prefUseSysCam(context()));
		assertTrue(CameraUtils.prefTurnOffShutterSound(context()));
	}

	@Test
	public void infoChangesNameEmailPasswordAndAvatar() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		logOn(ann);
		InfoSettings info = open(InfoSettings.class);
		assertEquals("ann", ((EditText) info.findViewById(R.id.name)).getText().toString());
		// "ann@example" is refused with `invalid_email` before anything is saved, so the next save
		// is the first that reaches the server.
		type(info, R.id.email, "ann@example");
		click(info, R.id.right_bt);
		assertEquals(info.getString(R.string.invalid_email), lastToast());
		type(info, R.id.email, "annie@example.com");
		type(info, R.id.name, "annie");
		click(info, R.id.right_bt);
		assertEquals(info.getString(R.string.info_setting_saved), lastToast());
		assertEquals("annie@example.com", ann.email);
		assertEquals("annie", ann.name);
		// The logged-on singleton must change as well as the server record, or other screens would
		// keep showing "ann".
		assertEquals("annie", User.getInstance(null, null).getName());

		// A fresh `InfoSettings`, so the password dialog is not mixed up with the earlier save.
		info = open(InfoSettings.class);
		changePassword(info, "wrong", "newer");
		assertEquals(info.getString(R.string.change_pw_failed), lastToast());
		changePassword(info, "secret", "newer");
		assertEquals(info.getString(R.string.password_changed), lastToast());
		// Logging on with the new email and the new password returns `RESULT_OK`, which proves
		// both changes reached the server.
		Logon logon = open(Logon.class);
		type(logon, R.id.email, "annie@example.com");
		type(logon, R.id.password, "newer");
		click(logon, R.id.ok);
		assertEquals(Activity.RESULT_OK, shadowOf(logon).getResultCode());

		// avatar: gallery, crop, effects, upload
		File pic = File.createTempFile("avatar", ".jpg");
		// A real 300×200 JPEG, so the picture returned by the gallery can be decoded by the crop
		// and effects screens.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", pic);
		click(info, R.id.setting_profile_avatar);
		// Item 0 of the avatar dialog picks from the gallery, which starts an `ACTION_GET_CONTENT`
		// request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Intent toCrop = shadowOf(info).getNextStartedActivityForResult().intent;
		ImageCropView crop = open(ImageCropView.class, toCrop);
		click(crop, R.id.nextBt);
		// The crop screen's own result code is handed back to `InfoSettings`, which then starts
		// the effects screen.
		shadowOf(info).receiveResult(toCrop, shadowOf(crop).getResultCode(), null);
		Intent toEffects = shadowOf(info).getNextStartedActivityForResult().intent;
		ApplyEffects effects = open(ApplyEffects.class, toEffects);
		click(effects, R.id.nextBt);
		shadowOf(info).receiveResult(toEffects, shadowOf(effects).getResultCode(), null);
		idle();
		assertTrue(ann.head.startsWith(server.url().replace("/api", "/files/")));

		click(info, R.id.setting_profile_avatar);
		// Item 1 clears the avatar, leaving an empty `head` on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("", ann.head);
	}

	@Test
	public void backgroundIsCheckedSavedAndLeadsOnWhenRegistering() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		logOn(ann);
		BackgroundSettings bg = open(BackgroundSettings.class);
		AlertDialog genders = (AlertDialog) tap(bg, "background_gender");
		shadowOf(genders).clickOnItem(1);
		genders.dismiss(); // ListPreference posts this to the dialog's window, which Robolectric never runs
		idle();
		assertEquals("Female", bg.findPreference("background_gender").getSummary());
		DatePickerDialog date = (DatePickerDialog) tap(bg, "background_bdate");
		// `updateDate` takes a zero-based month, so (1985, 2, 7) is 7 March and is stored as
		// "1985-3-7".
		date.updateDate(1985, 2, 7);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		enter(bg, "background_city", "Lyon");
		// A 51-character career is refused with `invalid_career`, and the check below shows no
		// field was written.
		enter(bg, "background_career", "x".repeat(51));
		click(bg, R.id.save_bt);
		assertEquals(bg.getString(R.string.invalid_career), lastToast());
		assertFalse(ann.fields.has("Career"));

		// The ampersand must reach the server unchanged.
		enter(bg, "background_career", "baker & cook");
		enter(bg, "background_desc", "I bake.");
		click(bg, R.id.save_bt);
		assertEquals(bg.getString(R.string.background_saved), lastToast());
		// A normal save closes the screen after the `background_saved` toast.
		assertTrue(bg.isFinishing());
		// Gender item 1, shown as "Female", is stored as "1".
		assertEquals("1", ann.fields.getString("Gender"));
		assertEquals("1985-3-7", ann.fields.getString("BirthDate"));
		assertEquals("Lyon", ann.fields.getString("City"));
		assertEquals("baker & cook", ann.fields.getString("Career"));
		assertEquals("I bake.", ann.description);

		// With `PURPOSE_REGISTER`, saving leads on to `PicStream` and finishes, even with nothing
		// filled in.
		BackgroundSettings register = open(BackgroundSettings.class,
				new Intent(context(), BackgroundSettings.class).putExtra("purpose", BackgroundSettings.PURPOSE_REGISTER));
		click(register, R.id.save_bt);
		assertEquals(PicStream.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertTrue(register.isFinishing());
	}

	@Test
	public void notifyTogglesAreKept() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		logOn(ann);
		NotifySettings notify = open(NotifySettings.class);
		// Each click flips a server-held toggle, and the checks below expect all four to end at
		// "1".
		for (int id : new int[] { R.id.iscommented, R.id.isfollowed, R.id.isliked, R.id.setting_upload_notify_check })
			click(notify, id);
		// The status-bar box's starting value is not fixed here, so it is read first and the later
		// checks compare against its flipped value.
		boolean bar = ((CheckBox) notify.findViewById(R.id.setting_status_bar_notify_check)).isChecked();
		click(notify, R.id.setting_status_bar_notify_check);
		// The sound box is enabled only while status-bar notices are on, so after the flip its
		// enabled state equals `!bar`.
		assertEquals(!bar, notify.findViewById(R.id.setting_status_bar_notify_sound_check).isEnabled());
		click(notify, R.id.setting_status_bar_notify_vibrate_check);
		for (String f : new String[] { "IsCommentNotify", "IsFollowNotify", "IsLikeNotify", "IsUploadNotify" })
			assertEquals("1", ann.fields.getString(f));
		// A second click on the same box flips it back, and the server gets "0" at once.
		click(notify, R.id.isliked);
		assertEquals("0", ann.fields.getString("IsLikeNotify"));

		logOn(ann); // the next logon brings the server's values, the phone keeps its own
		// Reloads the singleton from the "UserInfo" preferences, so the screen reopened below
		// shows what was stored and not what is held in memory.
		User.getInstance(null, context().getSharedPreferences("UserInfo", 0));
		notify = open(NotifySettings.class);
		assertTrue(((CheckBox) notify.findViewById(R.id.iscommented)).isChecked());
		assertFalse(((CheckBox) notify.findViewById(R.id.isliked)).isChecked());
		assertEquals(!bar, ((CheckBox) notify.findViewById(R.id.setting_status_bar_notify_check)).isChecked());
		assertTrue(((CheckBox) notify.findViewById(R.id.setting_status_bar_notify_vibrate_check)).isChecked());
	}

	@Test
	public void privacyIsKeptAndTheStandInEnforcesIt() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		// Pic 1 belongs to ann and goes straight into the store, so bob can comment on it without
		// an upload.
		Store.Pic pic = new Store.Pic();
		pic.id = 1;
		pic.userId = ann.id;
		server.store.pics.put(pic.id, pic);
		logOn(ann);
		PrivacySettings privacy = open(PrivacySettings.class);
		((Spinner) privacy.findViewById(R.id.whocancomment)).setSelection(2);
		idle();
		((Spinner) privacy.findViewById(R.id.who_can_meow_spin)).setSelection(1);
		idle();
		// The spinner position is the stored value: position 2 gives `CanComment` 2 and position 1
		// gives `CanMessage` 1.
		assertEquals(2, ann.fields.getInt("CanComment"));
		assertEquals(1, ann.fields.getInt("CanMessage"));
		assertEquals(2, User.getInstance(null, null).getCanComment());

		logOn(bob);
		CommentsPage page = open(CommentsPage.class, new Intent(context(), CommentsPage.class).putExtra("PicID", pic.id));
		type(page, R.id.comment_input, "hello");
		click(page, R.id.comment_ok_bt);
		// The refusal text comes as it is from the server, and the comment is not stored.
		assertEquals("the owner doesn't let you comment on this picture", lastToast());
		assertTrue(pic.comments.isEmpty());
		PersonalMessagePage talk = open(PersonalMessagePage.class,
				new Intent(context(), PersonalMessagePage.class).putExtra("toID", ann.id).putExtra("userName", "ann"));
		type(talk, R.id.msg_input, "hi");
		click(talk, R.id.msg_ok_bt);
		// With `CanMessage` at 1, bob's message is refused until ann follows bob. After that the
		// same send succeeds.
		assertEquals(talk.getString(R.string.meow_fail_be_blocked), lastToast());
		ann.following.add(bob.id);
		click(talk, R.id.msg_ok_bt);
		assertEquals(talk.getString(R.string.msg_sent), lastToast());
	}

	@Test
	public void aboutShowsTheVersion() {
		About about = open(About.class);
		// The version label is `R.string.version` followed by ": 1.0".
		assertEquals(about.getString(R.string.version) + ": 1.0",
				((TextView) about.findViewById(R.id.version_text)).getText().toString());
	}

	/** Whether the launcher's last dialog asks for a rating. */
	private static boolean asksRating() {
		// Gives false when no alert dialog has been shown or the dialog has no `alert_text` view.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TextView text = d == null ? null : d.findViewById(R.id.alert_text);
		return text != null && text.getText().toString().equals(context().getString(R.string.app_rater_text));
	}

	@Test
	public void ratingOnAPhoneWithoutAnAppStoreEndsThePrompt() {
		// Seeds two launches with a first launch four days back, so the single launch below makes
		// the third launch past three days.
		context().getSharedPreferences("apprater", 0).edit().putLong("launch_count_1", 2)
				.putLong("date_firstlaunch_1", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		open(WorldView.class);
		assertTrue(asksRating());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing opens market: links
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(context().getSharedPreferences("apprater", 0).getBoolean("apprater_rated", false));
	}

	@Test
	public void launcherAsksForARatingAfterThreeLaunchesAndThreeDays() {
		// Three launches within moments of each other reach the count but not the three days.
		open(WorldView.class);
		open(WorldView.class);
		open(WorldView.class);
		assertFalse(asksRating()); // three launches, but not three days
		// Moving the first launch back four days, 4 × 24 × 3600 × 1000 = 345,600,000 ms, makes the
		// next launch ask.
		context().getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch_1", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		open(WorldView.class);
		assertTrue(asksRating());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Clears the recorded dialogs, so `asksRating` sees only what the next launch shows.
		ShadowAlertDialog.reset();
		open(WorldView.class);
		// After the negative answer, a further launch that meets both thresholds no longer asks.
		assertFalse(asksRating());
	}
}
