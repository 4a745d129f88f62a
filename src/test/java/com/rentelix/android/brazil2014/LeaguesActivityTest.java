/*
 * Exercises LeaguesActivity: listing the current player's leagues, creating and joining leagues
 * through the action-bar dialogs, leaving a league by long press, and opening a league's
 * leaderboard. State is set up directly on the server through UserFunctions, and the checks read
 * the list's name rows back or wait for the latest toast. Results arrive asynchronously, so every
 * check polls through TestSupport.await instead of asserting at once.
 */
package com.rentelix.android.brazil2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.League;
import com.rentelix.android.brazil2014.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaguesActivityTest {
	/**
	 * Direct server calls, used to create leagues for other users and to read back what the
	 * activity changed.
	 */
	private final UserFunctions server = new UserFunctions();
	private User player;
	private LeaguesActivity leagues;

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		TestSupport.startServer();
		// Each test works as a freshly registered and stored player, so the league list starts
		// empty.
		player = TestSupport.loggedInPlayer();
	}

	private void openLeagues() {
		leagues = Robolectric.buildActivity(LeaguesActivity.class).setup().get();
	}

	private List<String> shownLeagues() {
		ListView list = (ListView) leagues.findViewById(R.id.listviewLeagues);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		// Before the first fetch the list may have no adapter, which counts as no leagues rather
		// than failing.
		for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
			names.add(((TextView) adapter.getView(p, null, list).findViewById(R.id.txtName)).getText().toString());
		}
		return names;
	}

	private void awaitLeagues(final String... names) {
		// The names must match in number and order, so extra, missing or out-of-order leagues keep
		// the wait going.
		TestSupport.await(() -> shownLeagues().equals(Arrays.asList(names)));
	}

	private void awaitToast(int resId) {
		final String text = leagues.getString(resId);
		// Only the latest toast is compared, so an earlier toast with the same text cannot satisfy
		// a later wait.
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the new or join dialog from the action bar, fills it and presses its button. */
	private void fillDialog(int action, String name, String password) {
		shadowOf(leagues).clickMenuItem(action);
		// The menu action shows its dialog right away, so the latest dialog is the one just
		// opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editName)).setText(name);
		((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Creates these leagues for the player, opens the list and waits for them. */
	private ListView openWithOwnLeagues(String... names) throws Exception {
		for (String name : names)
			server.createLeague(player.uid, name, "pw");
		openLeagues();
		// Returns only once every created league is shown, so positions in the list match the
		// order of the names.
		awaitLeagues(names);
		return (ListView) leagues.findViewById(R.id.listviewLeagues);
	}

	@Test
	public void listsTheUsersLeaguesSortedById() throws Exception {
		String first = TestSupport.unique("first"), second = TestSupport.unique("second");
		server.createLeague(player.uid, first, "pw");
		User other = TestSupport.register(TestSupport.unique("owner"), TestSupport.unique("owner") + "@example.com", "pw");
		server.createLeague(other.uid, TestSupport.unique("notmine"), "pw");
		server.createLeague(other.uid, second, "pw");
		// The player creates first and joins second, while notmine belongs only to the other user
		// and must not appear.
		server.joinLeague(player.uid, second, "pw");

		openLeagues();

		// first is created before second, so when sorted by id it is listed first.
		awaitLeagues(first, second);
	}

	@Test
	public void newLeagueIsCreatedAndJoined() {
		String name = TestSupport.unique("created");
		openLeagues();

		fillDialog(R.id.action_new, name, "pw");

		awaitToast(R.string.createdLeague);
		awaitLeagues(name);
	}

	@Test
	public void newLeagueNeedsANameThatIsFree() throws Exception {
		String taken = TestSupport.unique("taken");
		// The taken name belongs to a league of another user, so creating it again must be
		// refused.
		server.createLeague(TestSupport.register(taken, taken + "@example.com", "pw").uid, taken, "pw");
		openLeagues();

		fillDialog(R.id.action_new, "", "pw");
		// An empty name gets the filloutName toast.
		awaitToast(R.string.filloutName);

		fillDialog(R.id.action_new, taken, "pw");
		awaitToast(R.string.leagueExists);
		// Neither refused attempt adds a league to the list.
		assertEquals(Arrays.asList(), shownLeagues());
	}

	@Test
	public void joinNeedsTheRightPassword() throws Exception {
		String name = TestSupport.unique("club");
		server.createLeague(TestSupport.register(name, name + "@example.com", "pw").uid, name, "right");
		openLeagues();

		// A wrong password gets unableLeague, and a second try with the right password lists the
		// league.
		fillDialog(R.id.action_search, name, "wrong");
		awaitToast(R.string.unableLeague);

		fillDialog(R.id.action_search, name, "right");
		awaitLeagues(name);
	}

	@Test
	public void unreachableServerSaysUnableLeague() throws Exception {
		openLeagues();
		// The server is cut off only after the activity has opened, so only the create and join
		// calls fail.
		TestSupport.serverReachable(false);
		fillDialog(R.id.action_new, "nowhere", "pw");
		awaitToast(R.string.unableLeague);
		// Clearing the toasts keeps the second wait from passing on the first toast.
		ShadowToast.reset();
		fillDialog(R.id.action_search, "nowhere", "pw");
		awaitToast(R.string.unableLeague);
	}

	@Test
	public void longPressLeaveYesLeavesTheLeague() throws Exception {
		String kept = TestSupport.unique("kept"), left = TestSupport.unique("left");
		ListView list = openWithOwnLeagues(kept, left);
		// A long press on position 1, the league "left", opens the options dialog, whose item 0
		// leads to the leave confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.awaitAlert(leagues.getString(R.string.leaveLeagueConfirmation))
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		awaitLeagues(kept);
		// The server also drops the membership, leaving the player in one league.
		assertTrue(server.getLeagues(player.uid).length() == 1);
	}

	@Test
	public void tappingALeagueOpensItsLeaderboardTab() throws Exception {
		String first = TestSupport.unique("one"), second = TestSupport.unique("two");
		ListView list = openWithOwnLeagues(first, second);
		// Tapping position 1 starts LeaderboardPagerActivity with the league id in the
		// SHOWLEAGUEID extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent started = shadowOf(leagues).getNextStartedActivity();
		assertEquals(LeaderboardPagerActivity.class.getName(), started.getComponent().getClassName());

		final LeaderboardPagerActivity board = Robolectric.buildActivity(LeaderboardPagerActivity.class, started).setup().get();
		// Built from that intent, the board must select the second tab and page 1, whose tab tag
		// holds the same league id.
		TestSupport.await(() -> board.getActionBar().getTabCount() == 2);
		ActionBar.Tab selected = board.getActionBar().getSelectedTab();
		assertEquals(second, selected.getText());
		assertEquals(started.getIntExtra("SHOWLEAGUEID", -1), ((League) selected.getTag()).id);
		assertEquals(1, ((ViewPager) board.findViewById(R.id.pager)).getCurrentItem());
	}
}
