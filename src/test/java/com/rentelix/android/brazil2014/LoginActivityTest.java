/*
 * Starts LoginActivity under Robolectric against a server started for each test, covering the
 * login form, a successful login that stores the user and fetches predictions, failed logins,
 * skipping login for a stored user, and the server's version notice. Data.removeInstance is called
 * between steps so values must come back from storage or the server rather than from memory. The
 * version tests set system properties that tearDown clears.
 */
package com.rentelix.android.brazil2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts LoginActivity, the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Clearing these keeps the version set by otherVersionShowsItsComment from reaching later
		// tests.
		System.clearProperty("stub.version");
		System.clearProperty("stub.versionComment");
	}

	private LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void startsWithLoginForm() {
		LoginActivity activity = start();

		assertNotNull((EditText) activity.findViewById(R.id.editEmail));
		assertNotNull((EditText) activity.findViewById(R.id.editPassword));
		assertEquals("Log in", ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Register", ((Button) activity.findViewById(R.id.btnRegister)).getText().toString());
	}

	@Test
	public void rightPasswordStoresUserFetchesPredictionsAndOpensMenu() throws Exception {
		String name = TestSupport.unique("login");
		User user = TestSupport.register(name, name + "@example.com", "pa55word");
		Tournament predicted = new Data().getTournament(TestSupport.context());
		// Match 5 is predicted 3-1 in a separate tournament and uploaded, and the singleton is
		// then cleared so only the login's fetch can bring it back.
		predicted.addPrediction(5, new Result(predicted.getTeam(9), predicted.getTeam(10), 3, 1));
		new UserFunctions().registerPredictions(user.uid, predicted.getMatches());
		Data.removeInstance();

		final LoginActivity activity = start();
		activity.inputEmail.setText(name + "@example.com");
		activity.inputPassword.setText("pa55word");
		activity.btnLogin.performClick();
		// A successful login finishes LoginActivity, which marks the end of the asynchronous
		// login.
		TestSupport.await(() -> activity.isFinishing());

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, Data.getInstance().getTournament(activity).getMatch(5).prediction.goalsHome);
		// The singleton is cleared once more, so the user read back must come from what the login
		// stored.
		Data.removeInstance();
		assertEquals(user.uid, Data.getInstance().getUser(activity).uid);
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndStays() throws Exception {
		String name = TestSupport.unique("wrong");
		// "ñ" and "ò" share their first UTF-8 byte, so the whole password must count.
		TestSupport.register(name, name + "@example.com", "ñ");

		LoginActivity activity = start();
		activity.inputEmail.setText(name + "@example.com");
		activity.inputPassword.setText("ò");
		activity.btnLogin.performClick();
		TestSupport.await(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(activity.isFinishing());
		// A failed login stores no user.
		assertNull(Data.getInstance().getUser(activity));
	}

	@Test
	public void unreachableServerShowsLoginFailedAndStays() throws Exception {
		LoginActivity activity = start();
		// The server is cut off after the activity has started, so only the login request fails.
		TestSupport.serverReachable(false);
		activity.inputEmail.setText("nobody@example.com");
		activity.inputPassword.setText("secret");
		activity.btnLogin.performClick();
		TestSupport.await(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(activity.isFinishing());
		// The progress dialog must be dismissed after a failure as well as after a success.
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void storedUserSkipsStraightToMenu() throws Exception {
		TestSupport.loggedInPlayer();
		Data.removeInstance();

		LoginActivity activity = start();

		assertTrue(activity.isFinishing());
		assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sameVersionShowsNothing() {
		start();

		// waitFor returns false when no toast appears within 1500 ms, which is what a matching
		// version should give.
		assertFalse(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0, 1500));
	}

	@Test
	public void otherVersionShowsItsComment() {
		// These properties make the server report version 1.7 with this comment, which the app
		// shows as a toast.
		System.setProperty("stub.version", "1.7");
		System.setProperty("stub.versionComment", "Version 1.7 is out");

		start();

		TestSupport.await(() -> "Version 1.7 is out".equals(ShadowToast.getTextOfLatestToast()));
	}
}
