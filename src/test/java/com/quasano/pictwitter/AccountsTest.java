/*
 * Robolectric tests of the account screens: logging on, registering, password reminders, the guest
 * dialog, crash reports, launcher routing and switching accounts. Each test creates users in the
 * test server's store and drives the real activities by typing and clicking. idle() lets pending
 * work finish before the checks on toasts, activity results, the "UserInfo" preferences and what
 * the server recorded.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.login.ForgotPassword;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.GuestUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

public class AccountsTest extends StandInTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns only after idle(), so the server's reply has already been handled when the caller
	 * asserts.
	 */
	private Logon logOnWith(String email, String password) {
		Logon.checkUserlogoned(context()); // as the launcher checks before it offers Logon
		Logon logon = Robolectric.buildActivity(Logon.class).setup().get();
		type(logon, R.id.email, email);
		type(logon, R.id.password, password);
		logon.findViewById(R.id.ok).performClick();
		idle();
		return logon;
	}

	@Test
	public void logonKeepsTheUserAndSession() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Logon logon = logOnWith("ann@example.com", "secret");
		assertTrue(logon.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logon).getResultCode());
		assertEquals(ann.id, context().getSharedPreferences("UserInfo", 0).getInt("UserID", -1));
		// The session string is the user's id, token and email joined by commas.
		assertEquals(ann.id + "," + ann.token + "," + ann.email, DrawableManager.getLogonedSession(context()));
		assertFalse(new File(DrawableManager.getExternalFolder(), "data.1").exists()); // not on storage that other apps read
		assertTrue(Logon.checkUserlogoned(context()));
	}

	@Test
	public void logonRefusedShowsWhyOrTheConnectionFailure() {
		user("ann@example.com", "ann", "secret");
		// A refusal toasts the server's reason and keeps Logon open; after server.stop() the same
		// attempt shows the connection-failure text instead.
		Logon logon = logOnWith("ann@example.com", "wrong");
		assertEquals("wrong email or password", lastToast());
		assertTrue(!logon.isFinishing());
		server.stop();
		logOnWith("ann@example.com", "secret");
		assertEquals(context().getString(R.string.connection_fail), lastToast());
	}

	@Test
	public void registerChecksFieldsThenLogsTheNewUserOn() {
		user("taken@example.com", "taken", "secret");
		Logon.checkUserlogoned(context());
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		EditText email = register.findViewById(R.id.email);
		email.setText("taken@example.com");
		// Calls the focus listener as if focus had just left the field, which is what starts the
		// email check.
		email.getOnFocusChangeListener().onFocusChange(email, false);
		idle();
		assertEquals("this email is taken", ((TextView) register.findViewById(R.id.register_warn_text_email)).getText().toString());

		type(register, R.id.email, "bob@example.com");
		type(register, R.id.nickName, "bob");
		type(register, R.id.password, "abc");
		register.findViewById(R.id.ok).performClick();
		// No idle() is needed here, because a three-letter password is refused on the click
		// itself; a four-letter one then passes.
		assertEquals(register.getString(R.string.invalid_password), lastToast());

		type(register, R.id.password, "abcd");
		register.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The new user is looked up in the server's store to show that the registration reached
		// it.
		Store.User bob = server.store.userByEmail("bob@example.com");
		assertEquals("bob", bob.name);
		assertEquals(bob.id, context().getSharedPreferences("UserInfo", 0).getInt("UserID", -1));
		assertTrue(Logon.checkUserlogoned(context()));
	}

	@Test
	public void forgotPasswordSendsOrSaysWhy() {
		user("ann@example.com", "ann", "secret");
		ForgotPassword page = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		type(page, R.id.login_name, "nobody@example.com");
		page.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("no user has this email", lastToast());
		type(page, R.id.login_name, "ann@example.com");
		page.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(page.getString(R.string.password_sent), lastToast());
		// Only the request for the known address produced a mail.
		assertEquals(1, server.store.mails.size());
	}

	@Test
	public void forgotPasswordWithoutAConnectionSaysSo() {
		ForgotPassword page = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		server.stop();
		type(page, R.id.login_name, "ann@example.com");
		page.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(page.getString(R.string.connection_fail), lastToast());
	}

	@Test
	public void guestDialogOpensRegisterAndLogon() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new GuestUtils(host).guestAlertDialog();
		// Item 0 opens Register; a second dialog is built for item 1, which opens Logon.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(Register.class.getName(), next.getComponent().getClassName());
		new GuestUtils(host).guestAlertDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Logon.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void crashIsLoggedOnTheServer() {
		// A no-op default handler goes in first, so the check below shows that WorldView replaced
		// it with CustomExceptionHandler.
		Thread.UncaughtExceptionHandler platform = (t, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(platform);
		Robolectric.buildActivity(WorldView.class).setup();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CustomExceptionHandler);
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		// Reset so the app's handler does not outlive this test. The server must then hold one log
		// entry carrying the exception's simple class name and its message.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(1, server.store.logs.size());
		assertEquals("IllegalStateException", server.store.logs.get(0).optString("Type"));
		assertTrue(server.store.logs.get(0).optString("Log").contains("boom"));
	}

	@Test
	public void launcherTakesALoggedOnUserToTheStream() {
		user("ann@example.com", "ann", "secret");
		logOnWith("ann@example.com", "secret");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context(), WorldView.class);
		WorldView world = Robolectric.buildActivity(WorldView.class, launch).setup().get();
		// With a user logged on, the launcher's WorldView finishes at once and starts PicStream.
		assertTrue(world.isFinishing());
		assertEquals(PicStream.class.getName(), shadowOf(world).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchAccountLogsOffAndBringsTheStartPage() {
		user("ann@example.com", "ann", "secret");
		logOnWith("ann@example.com", "secret");
		PicStream stream = Robolectric.buildActivity(PicStream.class).setup().get();
		idle();
		// The menu item with id 5 logs the user off; the intent it starts is then given to
		// WorldView, which shows its start page pane.
		shadowOf(stream).clickMenuItem(5);
		assertTrue(User.isGuest());
		assertFalse(Logon.checkUserlogoned(context()));
		WorldView start = Robolectric.buildActivity(WorldView.class, shadowOf(stream).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_page_pane).getVisibility());
	}
}
