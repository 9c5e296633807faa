/*
 * Base class for the Robolectric tests. Before each test it starts a new standin Server, points
 * HttpUtils at it, and clears the app statics that would carry one test's logged-on user into the
 * next. Subclasses put data on the server with user and post, and give the app a logged-on user
 * with logOn. They send raw requests with as, and call idle before checking anything an AsyncTask
 * handed back.
 */
package com.quasano.pictwitter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.Server;
import standin.Store;

/**
 * Each test gets a fresh server stand-in that HttpUtils points at; AsyncTasks run their background
 * work at once, and idle() then runs what the main looper has queued.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected Server server;

	@Before
	public void startStandIn() throws Exception {
		server = Server.start(0);
		HttpUtils.BasicURl = server.url();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// User and DrawableManager keep these in statics, which outlive a test in the same JVM, so
		// they are cleared by reflection.
		setStatic(User.class, "_instance", null);
		setStatic(User.class, "preferences", null);
		setStatic(DrawableManager.class, "folderStr", null);
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/**
	 * Sets a static field whatever its access. The null target works only because the field is
	 * static, and a wrong name throws NoSuchFieldException.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A user on the stand-in, as the register action makes one. */
	protected Store.User user(String email, String name, String password) {
		synchronized (server.store) {
			// The password is kept as HttpUtils.toMd5 of its bytes, so logging on in the app with
			// the plain text matches it.
			return server.store.addUser(email, name, HttpUtils.toMd5(password.getBytes()));
		}
	}

	/** A picture that owner posts (to the group instanceId, or -1) as the posting page uploads it; owner stays logged on. */
	protected Store.Pic post(Store.User owner, String title, int instanceId) throws Exception {
		File picture = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		// Logging on before the upload is what leaves owner logged on afterwards; a later post by
		// someone else replaces them.
		logOn(owner);
		String answer = HttpUtils.uploadFile(picture.getPath(), server.url() + "?action=upload", title, 0, 0, null, null,
				null, null, null, 0, 0, 0, instanceId);
		// data.PicID in the answer keys the store's pics map, so the returned Pic is the live
		// record that a test can change or check.
		return server.store.pics.get(new JSONObject(answer).getJSONObject("data").getInt("PicID"));
	}

	protected Store.Pic post(Store.User owner, String title) throws Exception {
		return post(owner, title, -1);
	}

	/** What a user's app sends to the stand-in, and its answer. */
	protected String as(Store.User u, String... pairs) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		// pairs alternate name and value; an odd count throws on the last name.
		for (int i = 0; i < pairs.length; i += 2)
			p.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		// These go after the caller's pairs, so the request speaks for u whoever is logged on in
		// the app.
		p.add(new BasicNameValuePair("UserID", String.valueOf(u.id)));
		p.add(new BasicNameValuePair("Token", u.token));
		return HttpUtils.requestData(server.url(), p);
	}

	/** The user logged on in this app, kept as Logon keeps it. */
	protected void logOn(Store.User u) throws Exception {
		User.getInstance(u.toJson(true), context().getSharedPreferences("UserInfo", 0));
		DrawableManager.setLogonedSession(context(), u.id + "," + u.token + "," + u.email);
	}
}
