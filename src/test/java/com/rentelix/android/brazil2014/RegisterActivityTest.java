/*
 * Robolectric tests of the registration form: each test fills the name, e-mail and password
 * fields, clicks register, then waits for a toast or for the activity to finish, because the
 * server's answer arrives asynchronously. Names come from TestSupport.unique, since the local
 * server keeps every account for the whole JVM and refuses a repeated name or e-mail.
 */
package com.rentelix.android.brazil2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.rentelix.android.brazil2014.domain.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private RegisterActivity activity;

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		// startServer also points the URLs back at the server, undoing the unreachable setting of
		// an earlier test.
		TestSupport.startServer();
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private void fillAndSend(String name, String email, String password) {
		activity.inputName.setText(name);
		activity.inputEmail.setText(email);
		activity.inputPassword.setText(password);
		activity.btnRegister.performClick();
	}

	private void awaitToast(int resId) {
		final String text = activity.getString(resId);
		// Polls the main looper for up to 10 seconds until the latest toast shows this text, and
		// fails otherwise.
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void validUserIsStoredAndLedOnThroughLogin() {
		String name = TestSupport.unique("new");
		fillAndSend(name, name + "@example.com", "secret");
		TestSupport.await(() -> activity.isFinishing());

		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(name, Data.getInstance().getUser(activity).name);
		assertEquals(name + "@example.com", PreferenceManager.getDefaultSharedPreferences(activity).getString("USER_EMAIL", ""));
	}

	@Test
	public void invalidEmailIsRefusedAndNothingSent() throws Exception {
		String name = TestSupport.unique("bad");
		fillAndSend(name, "no-at-sign.example.com", "secret");

		// Checked without waiting, so the refusal comes before any request; the register call
		// below then succeeds only if the server has no account with this name, and otherwise
		// throws when the reply has no user object.
		assertEquals(activity.getString(R.string.register_toast_emailinvalid), ShadowToast.getTextOfLatestToast());
		// the name is still free on the server
		TestSupport.register(name, name + "@example.com", "secret");
	}

	@Test
	public void emptyNameAsksToFillOut() {
		fillAndSend("", TestSupport.unique("empty") + "@example.com", "secret");

		awaitToast(R.string.register_toast_fillout);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unreachableServerSaysRegistrationFailed() throws Exception {
		// Points the login and register URLs at port 1 on localhost, where nothing listens.
		TestSupport.serverReachable(false);
		fillAndSend("nobody", "nobody@example.com", "secret");
		awaitToast(R.string.register_toast_failed);
	}

	@Test
	public void takenNameIsRefused() throws Exception {
		String name = TestSupport.unique("taken");
		TestSupport.register(name, name + "@example.com", "secret");

		// The e-mail differs, so it is the name alone that makes the server refuse this
		// registration.
		fillAndSend(name, TestSupport.unique("other") + "@example.com", "secret");

		awaitToast(R.string.nameTaken);
		assertNull(Data.getInstance().getUser(activity));
	}
}
