/*
 * Robolectric tests of the main menu screen: the status panel, a countdown that changes only while
 * the activity is started, the six navigation buttons, and the refresh, about and logout menu
 * items. setUp gives each test a removed Data instance, a running and reachable local prediction
 * server, and a newly registered player stored as the logged-in user. Predictions go straight into
 * the tournament held by Data.getInstance() before the activity is built, so the screen reads them
 * when it is created.
 */
package com.rentelix.android.brazil2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private User player;

	@Before
	public void setUp() throws Exception {
		// Runs before loggedInPlayer so that the new user is stored on the Data instance this test
		// works with.
		Data.removeInstance();
		TestSupport.startServer();
		player = TestSupport.loggedInPlayer();
	}

	@After
	public void tearDown() {
		// DateTimeUtils keeps a static clock, so a time fixed by one test would otherwise carry
		// over to later tests in the same JVM.
		DateTimeUtils.setCurrentMillisSystem();
	}

	private MenuActivity start() {
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String started(Activity activity) {
		// Takes the next intent off the shadow's queue of started activities, so successive calls
		// return successive starts in click order.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private Tournament predictBrazilCroatia(int home, int away) {
		Tournament tournament = Data.getInstance().getTournament(TestSupport.context());
		tournament.addPrediction(1, new Result(tournament.getTeam(1), tournament.getTeam(2), home, away));
		return tournament;
	}

	@Test
	public void statusBeforeDeadlineShowsCountdown() {
		TestSupport.twoDaysBeforeDeadline();
		predictBrazilCroatia(2, 1);

		MenuActivity activity = start();

		assertEquals(player.name, text(activity, R.id.txtUser));
		assertEquals("1/64", text(activity, R.id.txtPredictions));
		assertEquals("0", text(activity, R.id.txtScore));
		assertEquals("Brazil - Croatia", text(activity, R.id.txtNextGame));
		assertEquals("02d 00h 00m 00s ", text(activity, R.id.txtDeadLine));
	}

	@Test
	public void countdownTicksOnlyWhileStarted() {
		TestSupport.twoDaysBeforeDeadline();
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		// Pausing and stopping take the activity out of the started state before the Joda clock is
		// moved 5 seconds ahead.
		controller.pause().stop();
		DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + 5000);
		// Idling runs Robolectric's scheduler for 2 seconds but leaves the fixed Joda clock alone,
		// so an unchanged text shows that no tick ran while stopped.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("02d 00h 00m 00s ", text(controller.get(), R.id.txtDeadLine));

		controller.restart();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After restart, one idled second lets a tick run, and it reads the moved clock: two days
		// minus 5 seconds is 01d 23h 59m 55s.
		assertEquals("01d 23h 59m 55s ", text(controller.get(), R.id.txtDeadLine));
	}

	@Test
	public void statusAfterDeadlineSaysSo() {
		MenuActivity activity = start();

		assertEquals(activity.getString(R.string.past_deadline), text(activity, R.id.txtDeadLine));
		assertEquals("", text(activity, R.id.txtNextGame));
	}

	@Test
	public void sixButtonsOpenTheirScreens() {
		MenuActivity activity = start();
		// The buttons are taken as the Button children of the status frame's parent, in layout
		// order, which is the order the expected list must follow.
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.frameLayoutStatus).getParent();
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			if (child instanceof Button) {
				child.performClick();
				opened.add(started(activity));
			}
		}

		assertEquals(Arrays.asList(MatchPagerActivity.class.getName(), LeaguesActivity.class.getName(),
				FixturesActivity.class.getName(), GroupsActivity.class.getName(),
				KnockoutsActivity.class.getName(), LeaderboardPagerActivity.class.getName()), opened);
	}

	@Test
	public void refreshFetchesResultsIntoTheScore() throws Exception {
		// Match 1 ends 2-1 on the server and was predicted 2-1, an exact score worth 3 points, as
		// TournamentRulesTest also counts.
		TestSupport.publishBrazilCroatia(2, 1);
		predictBrazilCroatia(2, 1);
		final MenuActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.action_refresh);

		// The refresh answers asynchronously, so the test idles the main looper until the score
		// shows 3, for at most 10 seconds.
		TestSupport.await(() -> "3".equals(text(activity, R.id.txtScore)));
	}

	@Test
	public void aboutOpensFromMenuAndLoginAndShowsVersion() {
		MenuActivity menu = start();
		shadowOf(menu).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class.getName(), started(menu));
		assertNull("About must not refresh", ShadowDialog.getLatestDialog());

		Data.getInstance().removeUser(menu);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class.getName(), started(login));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(text(about, R.id.about_application).endsWith("1.6"));
	}

	@Test
	public void logoutForgetsUserAndDataAndReturnsToLogin() {
		// A tournament is saved to disk first so that the test can see logout delete it.
		Controller.saveTournamentLocally(predictBrazilCroatia(1, 0), TestSupport.context());
		MenuActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.action_logout);

		assertEquals(LoginActivity.class.getName(), started(activity));
		assertTrue(activity.isFinishing());
		assertFalse(Controller.saveExistsOnDisk(activity));
		assertNull(Data.getInstance().getUser(activity));
		assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}
}
