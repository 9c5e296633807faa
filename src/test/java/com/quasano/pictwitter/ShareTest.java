/*
 * Plays out every way a picture leaves the app, as the user does it: forwarding inside the app,
 * email, SMS, MMS and send intents, download and report, and the outside networks that `Networks`
 * answers for. `@Before` starts `nets` and calls `pointAt`, registers `Media` under the "media"
 * authority, and clears the static sign-in state held in `QWeiboMain`, `OAuthConstant`,
 * `FlickrManager`, `SessionEvents` and `OAuthCallback`, so a sign-in from one test never carries
 * into the next. A web sign-in is completed by fetching the page the app opened with `allow` and
 * `account` added, and handing the redirect's Location to the WebView's client. Dialog sign-ins
 * type an account name and press OK. Assertions read toasts and what `nets` or the server's store
 * received.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.quasano.pictwitter.facebook.SessionEvents;
import com.quasano.pictwitter.searchusers.SearchResults;
import com.quasano.pictwitter.searchusers.UserLookUpMain;
import com.quasano.pictwitter.share.OAuthCallback;
import com.quasano.pictwitter.share.flickr.AuthenticationActivity;
import com.quasano.pictwitter.share.flickr.FlickrManager;
import com.quasano.pictwitter.share.flickr.UploadActivity;
import com.quasano.pictwitter.sina.OAuthConstant;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.util.WebViewActivity;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Networks;
import standin.Store;

public class ShareTest extends StandInTest {
	/**
	 * Started before each test and stopped after it, so posts recorded by one test never show in
	 * another.
	 */
	private Networks nets;

	/** The device's picture library, which the app reads and adds to through MediaStore. */
	public static class Media extends ContentProvider {
		/**
		 * The inserted rows, in insertion order, held per provider instance.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection and sort order, and expects the wanted display name as the
		 * first selection argument. Only the `_display_name` and `_data` columns come back.
		 */
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_display_name", "_data" });
			for (ContentValues v : rows)
				if (v.getAsString("_display_name").equals(args[0]))
					c.addRow(new Object[] { v.get("_display_name"), v.get("_data") });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The returned uri ends with the row count, so the first insert gives the table uri
			// with "/1" added.
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		public String getType(Uri uri) {
			// Every uri reports a JPEG, whatever was inserted.
			return "image/jpeg";
		}

		/**
		 * Deleting and updating change nothing and report zero rows.
		 */
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void startNetworks() throws Exception {
		nets = Networks.start(0);
		nets.pointAt();
		Robolectric.setupContentProvider(Media.class, "media");
		// These statics keep access tokens, listeners and a pending post-sign-in action. Without
		// clearing them, a test would skip the sign-in it means to play out.
		QWeiboMain.AcessToken = null;
		setStatic(OAuthConstant.class, "instance", null);
		// English is the default here; the Chinese Sina logon tests set `Locale.CHINA` themselves.
		setStatic(ShareUtils.class, "locale", Locale.ENGLISH);
		setStatic(FlickrManager.class, "singleton", null);
		setStatic(SessionEvents.class, "mAuthListeners", new LinkedList<Object>());
		OAuthCallback.postAuthDo = null;
	}

	@After
	public void stopNetworks() {
		nets.stop();
		// The system property is cleared so it does not carry over into later tests in the same
		// JVM.
		System.clearProperty("http.proxyHost");
	}

	private PicStream stream(Store.User viewer) throws Exception {
		logOn(viewer);
		// Opened after `logOn`, so the stream loads as `viewer` and lists the pictures that user
		// may see.
		PicStream stream = Robolectric.buildActivity(PicStream.class).setup().get();
		idle();
		return stream;
	}

	/** Picks an item of the share dialog of the stream's row. */
	private static void share(PicStream stream, int row, int item) {
		// Items in the share dialog: 0 forward, 1 Facebook, 2 Twitter, 3 Tumblr, 4 Flickr, 5 Sina,
		// 6 Tencent, 7 Kaixin, 8 Renren, 9 email, 10 SMS, 11 MMS, 12 more. The row view is built
		// fresh from the adapter, so its button has the row's listener without the list being laid
		// out.
		ListView list = stream.findViewById(R.id.pic_stream_list);
		list.getAdapter().getView(row, null, list).findViewById(R.id.share_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		// Presses the positive button of the newest dialog and idles, so whatever the button posts
		// has run.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Intent nextStarted() {
		// Reads from the application's shadow, so it sees activities started by any activity,
		// including the web page and the callback.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void allowOnWeb(String account) throws Exception {
		// Allowing means `allow=1` in the sign-in request.
		signInOnWeb(account, 1);
	}

	/** The user allows (1) or refuses (0) the app, as account, on the sign-in page that was opened; the redirect comes back. */
	private static void signInOnWeb(String account, int allow) throws Exception {
		// Opens the sign-in page the app just started, so its WebView holds the URL the app built.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
		WebView view = web.findViewById(R.id.webview);
		// The page is requested directly with the user's answer added. Redirects are not followed,
		// so the callback address stays in the Location header.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl() + "&allow=" + allow + "&account=" + account).openConnection();
		c.setInstanceFollowRedirects(false);
		// Handing the redirect to the app's WebViewClient does what a real redirect in the WebView
		// would do; the callback activity it starts is run next.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location"));
		Robolectric.buildActivity(OAuthCallback.class, nextStarted()).setup();
		idle();
	}

	private static void allowInDialog(String account) {
		// The sign-in dialog's whole view is the account field, so the cast is to `EditText`.
		EditText name = (EditText) shadowOf(dialog()).getView();
		name.setText(account);
		ok();
	}

	@Test
	public void forwardsAPictureWithACommentAndForwardsTheForward() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret"),
				cy = user("cy@example.com", "cy", "secret");
		// bob sees ann's pictures and cy sees bob's, so each stream's row 0 is the picture to
		// forward.
		bob.following.add(ann.id);
		cy.following.add(bob.id);
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(bob);
		share(stream, 0, 0);
		((EditText) dialog().findViewById(R.id.fwd_desc)).setText("so red");
		((CheckBox) dialog().findViewById(R.id.comment_to_ori_check)).setChecked(true);
		ok();
		assertEquals(stream.getString(R.string.forward_done), lastToast());
		assertEquals("so red", pic.comments.get(0).content);

		stream = stream(cy);
		share(stream, 0, 0);
		// Forwarding a forward pre-fills "//@" plus the forwarder's name and text: bob's "so red"
		// becomes "//@bob so red".
		assertEquals("//@bob so red", ((EditText) dialog().findViewById(R.id.fwd_desc)).getText().toString());
		ok();
		// Takes the last picture the store's map yields, which the checks expect to be cy's
		// forward.
		Store.Pic last = null;
		for (Store.Pic p : server.store.pics.values())
			last = p;
		assertEquals(cy.id, last.userId);
		// The forward of bob's forward still refers to ann's original, not to bob's post.
		assertEquals(pic.id, last.ref);
		assertEquals("//@bob so red", last.title);
	}

	@Test
	public void sharesByEmailAndRefusesAnInvalidAddress() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "sunset");
		PicStream stream = stream(ann);
		share(stream, 0, 9);
		((EditText) dialog().findViewById(R.id.share_email_input)).setText("not an address");
		ok();
		assertEquals(stream.getString(R.string.email_address_invalid), lastToast());
		share(stream, 0, 9);
		((EditText) dialog().findViewById(R.id.share_email_input)).setText("joe@example.com");
		((EditText) dialog().findViewById(R.id.share_email_disc)).setText("look at this");
		ok();
		assertEquals(stream.getString(R.string.share_util_email_sent), lastToast());
		assertEquals(1, server.store.mails.size());
		// The server records each mail as the recipient, ": ", then the sharer's text, ending with
		// the typed note.
		assertTrue(server.store.mails.get(0).startsWith("joe@example.com: ann shares"));
		assertTrue(server.store.mails.get(0).endsWith("look at this"));
	}

	@Test
	public void smsMmsAndMoreStartTheirAppsWithThePicture() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);
		share(stream, 0, 10);
		Intent sms = nextStarted();
		// SMS opens the "sms:" address with the title, a space and the picture URL as its body.
		assertEquals("sms:", sms.getDataString());
		assertEquals("sunset " + pic.url, sms.getStringExtra("sms_body"));
		share(stream, 0, 11);
		Intent mms = nextStarted();
		assertEquals("sunset", mms.getStringExtra("subject"));
		// MMS carries the picture itself as the stream extra, with the title as subject.
		assertTrue(mms.getParcelableExtra(Intent.EXTRA_STREAM) != null);
		share(stream, 0, 12);
		Intent more = nextStarted();
		assertEquals(Intent.ACTION_SEND, more.getAction());
		// The generic send points at a file named like the last part of the picture URL.
		assertTrue(more.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(new File(pic.url).getName()));
	}

	@Test
	public void downloadsAndReportsAPicture() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);
		ListView list = stream.findViewById(R.id.pic_stream_list);
		// A long press on the picture opens a menu: item 0 downloads and item 1 reports.
		list.getAdapter().getView(0, null, list).findViewById(R.id.feedUrl).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(stream.getString(R.string.download_sdcard_done), lastToast());
		list.getAdapter().getView(0, null, list).findViewById(R.id.feedUrl).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) dialog().findViewById(R.id.fwd_desc)).setText("spam");
		ok();
		assertEquals(stream.getString(R.string.report_sent), lastToast());
		JSONObject report = server.store.feedback.get(0);
		// The report reaches the server's feedback with the picture id as a string and the typed
		// text.
		assertEquals(String.valueOf(pic.id), report.getString("PicID"));
		assertEquals("spam", report.getString("Content"));
	}

	@Test
	public void downloadOfAPictureGoneFromTheServerSaysItFailed() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);
		as(ann, "action", "pictures", "PicID", String.valueOf(pic.id), "Add", "-1"); // deleted from elsewhere
		ListView list = stream.findViewById(R.id.pic_stream_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.feedUrl).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// The stream still shows the picture, but fetching it fails, and the failure is reported
		// instead of a saved file.
		assertEquals(stream.getString(R.string.download_sdcard_fail), lastToast());
	}

	@Test
	public void sinaFriendsSearchFindsEveryFriendWhoIsHere() throws Exception {
		for (String pal : new String[] { "pal1", "pal2", "pal3" }) {
			// the friend signs in to Sina once, and links it here
			String signIn = new String(HttpUtils.getBytesFromUrl(nets.url() + "/sina/oauth/token?account=" + pal), "UTF-8");
			user(pal + "@example.com", pal, "secret").fields.put("TSinaID", new JSONObject(signIn).getLong("uid"));
		}
		logOn(user("ann@example.com", "ann", "secret"));
		UserLookUpMain lookup = Robolectric.buildActivity(UserLookUpMain.class).setup().get();
		((ListView) lookup.findViewById(R.id.lookup_methods_list)).performItemClick(null, 2, 2);
		allowOnWeb("weiboann");
		SearchResults found = Robolectric.buildActivity(SearchResults.class, nextStarted()).setup().get();
		idle();
		// All three linked friends are listed for ann, who is not one of them.
		assertEquals(3, ((ListView) found.findViewById(R.id.followers_listview)).getCount());
	}

	@Test
	public void webSignInNetworksShareFromTheDialogAndKeepTheSignIn() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);
		// the stream showed it: the original is in the cache
		Files.write(new File(DrawableManager.getExternalFolder(), new File(pic.url).getName()).toPath(), HttpUtils.getBytesFromUrl(pic.url));

		// The first Twitter share has no sign-in yet, so it opens the web sign-in, and the pending
		// share is posted once it returns.
		share(stream, 0, 2); // Twitter
		allowOnWeb("annt");
		assertEquals(stream.getString(R.string.share_twitter_success), lastToast());
		share(stream, 0, 2);
		// The second share posts at once with the kept sign-in, so it is post 1, with "title URL"
		// as the status.
		assertEquals("sunset " + pic.url, nets.posts("twitter").get(1).fields.get("status"));

		share(stream, 0, 5); // Sina Weibo: the text first
		// Sina first shows a text dialog, then signs in. The post carries both the status and the
		// cached picture bytes.
		ok();
		allowOnWeb("anns");
		assertEquals(stream.getString(R.string.sina_share_done), lastToast());
		Networks.Post sina = nets.posts("sina").get(0);
		assertEquals("sunset " + pic.url, sina.fields.get("status"));
		assertTrue(sina.file.length > 0);

		share(stream, 0, 6); // Tencent Weibo
		((EditText) dialog().findViewById(R.id.fwd_desc)).setText("my sunset");
		ok();
		allowOnWeb("annq");
		assertEquals(stream.getString(R.string.qq_share_done), lastToast());
		// The text typed in the Tencent dialog is posted as is, replacing the default text.
		assertEquals("my sunset", nets.posts("qweibo").get(0).fields.get("content"));

		share(stream, 0, 7); // Kaixin001, posted by the server
		allowOnWeb("annk");
		assertEquals(stream.getString(R.string.kaixin_share_done), lastToast());
		share(stream, 0, 7);
		// Kaixin posts are sent through the server, so they are counted in its store. Two posts
		// after one sign-in means the second share reused it.
		assertEquals(2, server.store.kaixinPosts.size());
		assertEquals(pic.id, server.store.kaixinPosts.get(0).getInt("PicID"));
	}

	@Test
	public void dialogSignInNetworksShareFromTheDialog() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);

		share(stream, 0, 1); // Facebook
		allowInDialog("annf");
		assertEquals(stream.getString(R.string.fb_share_done), lastToast());
		share(stream, 0, 1);
		// Two Facebook posts after a single dialog sign-in: the second share reused it. Each post
		// links to the picture URL.
		assertEquals(2, nets.posts("facebook").size());
		assertEquals(pic.url, nets.posts("facebook").get(0).fields.get("link"));

		share(stream, 0, 8); // Renren
		allowInDialog("annr");
		assertEquals(stream.getString(R.string.renren_share_done), lastToast());
		// Renren gets the picture URL as its `url` field.
		assertEquals(pic.url, nets.posts("renren").get(0).fields.get("url"));

		share(stream, 0, 3); // Tumblr: the account, then a wrong password is refused
		((EditText) dialog().findViewById(R.id.share_config_email)).setText("ann@tumblr.example");
		((EditText) dialog().findViewById(R.id.share_config_password)).setText("pw");
		ok();
		assertEquals(stream.getString(R.string.shared_tumblr), lastToast());
		// Tumblr gets the picture URL as `source` and the picture's title as `caption`.
		assertEquals(pic.url, nets.posts("tumblr").get(0).fields.get("source"));
		assertEquals("sunset", nets.posts("tumblr").get(0).fields.get("caption"));
	}

	@Test
	public void aRefusedSignInOrAWrongPasswordPostsNothing() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "sunset");
		PicStream stream = stream(ann);
		share(stream, 0, 2);
		signInOnWeb("annt", 0);
		// Refusing on the sign-in page ends in the Twitter auth-failure toast and no post.
		assertEquals(stream.getString(R.string.share_twitter_auth_fail), lastToast());
		new URL(System.getProperty("tumblr.url") + "/api/authenticate?email=ann@tumblr.example&password=right").openStream().close();
		share(stream, 0, 3);
		((EditText) dialog().findViewById(R.id.share_config_email)).setText("ann@tumblr.example");
		((EditText) dialog().findViewById(R.id.share_config_password)).setText("wrong");
		ok();
		assertEquals(stream.getString(R.string.share_tumblr_wrong_auth), lastToast());
		// No network received any post from either failed attempt.
		assertEquals(0, nets.posts.size());
	}

	@Test
	public void postingPageSyncBoxesSignInAndTheUploadReachesTheNetworks() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		logOn(ann);
		PicStream.picStreamContext = Robolectric.buildActivity(PicStream.class).setup().get();
		idle();
		File f = File.createTempFile("pic", ".jpg");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
		// The posting page reads the picture to post from this static.
		ApplyEffects.resultImageUri = Uri.fromFile(f);
		PicPostingPage p = Robolectric.buildActivity(PicPostingPage.class).setup().get();
		CheckBox qq = p.findViewById(R.id.is_sync_qq_check), sina = p.findViewById(R.id.is_sync_sina_check),
				renren = p.findViewById(R.id.is_sync_rr_check);
		// Ticking a sync box with no sign-in leaves it unticked and starts the sign-in. The box is
		// ticked only once the sign-in returns.
		qq.performClick();
		idle();
		assertTrue(!qq.isChecked());
		allowOnWeb("annq");
		assertTrue(qq.isChecked());
		sina.performClick();
		idle();
		allowOnWeb("anns");
		assertTrue(sina.isChecked());
		renren.performClick();
		// Renren signs in through a dialog, so no web page or idle is needed before typing the
		// account.
		allowInDialog("annr");
		assertTrue(renren.isChecked());

		((EditText) p.findViewById(R.id.pic_title_input)).setText("lake");
		shadowOf(p).setCurrentFocus(p.findViewById(R.id.pic_title_input));
		p.findViewById(R.id.nextBt).performClick();
		idle();
		// Each ticked network gets the post: Tencent and Sina receive the title followed by more
		// text, and Tencent gets the picture bytes. Renren gets the title alone as `description`.
		assertTrue(nets.posts("qweibo").get(0).fields.get("content").startsWith("lake "));
		assertTrue(nets.posts("qweibo").get(0).file.length > 0);
		assertTrue(nets.posts("sina").get(0).fields.get("status").startsWith("lake "));
		assertEquals("lake", nets.posts("renren").get(0).fields.get("description"));
	}

	@Test
	public void sinaLogonFromTheLogonScreenInChinese() throws Exception {
		setStatic(ShareUtils.class, "locale", Locale.CHINA);
		// Loads the singleton from the "UserInfo" preferences before `Logon` opens, so the Sina
		// logon has a user object to fill.
		com.quasano.pictwitter.beans.User.getInstance(null, context().getSharedPreferences("UserInfo", 0));
		Logon logon = Robolectric.buildActivity(Logon.class).setup().get();
		logon.findViewById(R.id.logon_sina).performClick();
		allowOnWeb("weiboann");
		assertEquals(Activity.RESULT_OK, shadowOf(logon).getResultCode());
		com.quasano.pictwitter.beans.User me = com.quasano.pictwitter.beans.User.getUser();
		assertEquals("weiboann", me.getName());
		assertTrue(me.getTSinaID() > 0);
		Store.User stored = server.store.userByName("weiboann");
		// The Sina logon made an app account named after the Sina account, and the phone holds
		// that account's server token.
		assertEquals(stored.token, me.getToken());
	}

	@Test
	public void flickrAuthorisesThenUploadsWithTitleDescriptionAndLevel() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);
		share(stream, 0, 4);
		// Flickr share starts `UploadActivity`, which starts `AuthenticationActivity` for a result
		// when no Flickr sign-in is kept.
		Intent toUpload = nextStarted();
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, toUpload).setup().get();
		Intent toAuth = shadowOf(upload).getNextStartedActivityForResult().intent;
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, toAuth).setup().get();
		String page = shadowOf((WebView) auth.findViewById(R.id.authPage)).getLastLoadedUrl();
		// The user allows on the loaded page directly; pressing done then returns the sign-in
		// result that the upload screen is given next.
		new URL(page + "&allow=1&account=annfl").openStream().close();
		auth.findViewById(R.id.doneButton).performClick();
		shadowOf(upload).receiveResult(toAuth, shadowOf(auth).getResultCode(), null);
		// The send button is enabled once the sign-in result is received.
		assertTrue(upload.findViewById(R.id.sendbutton).isEnabled());
		((EditText) upload.findViewById(R.id.editTextName)).setText("Sunset");
		((android.widget.Spinner) upload.findViewById(R.id.level_spinner)).setSelection(1);
		upload.findViewById(R.id.sendbutton).performClick();
		idle();
		assertEquals(upload.getString(R.string.flickr_share_done), lastToast());
		Networks.Post sent = nets.posts("flickr").get(0);
		assertEquals("Sunset", sent.fields.get("title"));
		// The typed name becomes the title, and the picture's own title becomes the description.
		assertEquals("sunset", sent.fields.get("description"));
		// Level position 1 sends `is_friend` "1" and `is_public` "0".
		assertEquals("1", sent.fields.get("is_friend"));
		assertEquals("0", sent.fields.get("is_public"));
		assertTrue(sent.file.length > 0);
	}

	@Test
	public void syncedPostClosesThePageOnlyOnceTheFacebookSignInHasPosted() throws Exception {
		logOn(user("ann@example.com", "ann", "secret"));
		File f = File.createTempFile("pic", ".jpg");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ApplyEffects.resultImageUri = Uri.fromFile(f);
		PicPostingPage p = Robolectric.buildActivity(PicPostingPage.class, new Intent().putExtra("type", 1)).setup().get();
		// Sina and Facebook sync are turned on directly on the singleton, without the page's
		// boxes.
		com.quasano.pictwitter.beans.User.getUser().setIsSyncToSina(true);
		com.quasano.pictwitter.beans.User.getUser().setIsSyncFacebook(true);
		((EditText) p.findViewById(R.id.pic_title_input)).setText("lake");
		shadowOf(p).setCurrentFocus(p.findViewById(R.id.pic_title_input));
		p.findViewById(R.id.nextBt).performClick();
		idle();
		// After "next", the page stays open while the Facebook sign-in is pending. It closes only
		// once that sign-in has posted.
		assertFalse(p.isFinishing());
		allowInDialog("annf");
		assertEquals(1, nets.posts("facebook").size());
		assertTrue(p.isFinishing());
	}

	@Test
	public void aCancelledFacebookShareIsNotPostedByALaterSignIn() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "sunset");
		PicStream stream = stream(ann);
		share(stream, 0, 1);
		// Cancelling must drop this share, so the sign-in that follows posts only the second one.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		share(stream, 0, 1);
		allowInDialog("annf");
		assertFalse(dialog().isShowing()); // the cancelled share does not ask again
		assertEquals(1, nets.posts("facebook").size());
	}

	@Test
	public void flickrSignInGoesOnAfterTheScreenTurnsAndAFailedUploadSaysSo() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "sunset");
		PicStream stream = stream(ann);
		// The picture is deleted on the server, so the upload after sign-in has nothing to send.
		as(ann, "action", "pictures", "PicID", String.valueOf(pic.id), "Add", "-1"); // deleted from elsewhere
		share(stream, 0, 4);
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, nextStarted()).setup().get();
		Intent toAuth = shadowOf(upload).getNextStartedActivityForResult().intent;
		ActivityController<AuthenticationActivity> screen = Robolectric.buildActivity(AuthenticationActivity.class, toAuth).setup();
		String page = shadowOf((WebView) screen.get().findViewById(R.id.authPage)).getLastLoadedUrl();
		// `recreate` builds a new activity as a screen turn does. The sign-in must go on with the
		// page URL taken from the first one.
		AuthenticationActivity auth = screen.recreate().get();
		WebView view = auth.findViewById(R.id.authPage);
		// After recreation, the client still claims navigation to other hosts, so the new activity
		// has its WebViewClient in place.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://elsewhere.example/"));
		new URL(page + "&allow=1&account=annfl").openStream().close();
		auth.findViewById(R.id.doneButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		shadowOf(upload).receiveResult(toAuth, Activity.RESULT_OK, null);
		upload.findViewById(R.id.sendbutton).performClick();
		idle();
		// The upload fails because the picture is gone, and the failure is reported with no Flickr
		// post recorded.
		assertEquals(upload.getString(R.string.uploading_fail), lastToast());
		assertEquals(0, nets.posts("flickr").size());
	}

	@Test
	public void sinaLogonChecksTheAccountOffTheMainThread() throws Exception {
		// Each AsyncTask runs on a new thread that is joined at once. Work leaves the main thread
		// but is done before the test's next step.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread worker = new Thread(r);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		List<String> fromMain = new ArrayList<String>();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // sees every connection the app opens, and from where
			public List<Proxy> select(URI uri) {
				// Records the path of every connection opened from the main looper's thread.
				if (Thread.currentThread() == Looper.getMainLooper().getThread())
					fromMain.add(uri.getPath());
				// Connections go through the saved selector, so only the recording changes.
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		try {
			setStatic(ShareUtils.class, "locale", Locale.CHINA);
			com.quasano.pictwitter.beans.User.getInstance(null, context().getSharedPreferences("UserInfo", 0));
			Logon logon = Robolectric.buildActivity(Logon.class).setup().get();
			logon.findViewById(R.id.logon_sina).performClick();
			allowOnWeb("weiboann");
			assertEquals(Activity.RESULT_OK, shadowOf(logon).getResultCode());
			// The account check must never run on the main thread; the failure message lists every
			// path that did.
			assertFalse(fromMain.toString(), fromMain.toString().contains("verify_credentials"));
		} finally {
			// Restores the saved selector even if an assertion fails, so later tests use the usual
			// connections.
			ProxySelector.setDefault(proxies);
		}
	}
}
