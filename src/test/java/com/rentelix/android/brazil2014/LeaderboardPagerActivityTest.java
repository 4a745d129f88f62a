/*
 * Tests LeaderboardPagerActivity, which shows one tab and one page for each league of the current
 * user, ranking members by the points their predictions earn against the server's results. Each
 * test registers players through the server, uploads their Brazil - Croatia predictions, groups
 * them into leagues with UserFunctions, sets the current user and opens the activity. It then
 * waits for the tabs and reads the pages back as plain strings.
 */
package com.rentelix.android.brazil2014;

import static com.rentelix.android.brazil2014.TestSupport.matches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardPagerActivityTest {
	/**
	 * UserFunctions talks to the server directly, so leagues are set up without going through the
	 * UI.
	 */
	private final UserFunctions server = new UserFunctions();
	private LeaderboardPagerActivity activity;

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		TestSupport.startServer();
	}

	private void open() {
		activity = Robolectric.buildActivity(LeaderboardPagerActivity.class).setup().get();
	}

	/** Registers a player on the stand-in with Brazil - Croatia predicted home - away. */
	private User playerPredicting(String prefix, int home, int away) throws Exception {
		String name = TestSupport.unique(prefix);
		User user = TestSupport.register(name, name + "@example.com", "pw");
		TestSupport.uploadBrazilCroatiaPrediction(user.uid, home, away);
		return user;
	}

	/** Each page's rows as "position name score", bold rows marked with a star. */
	private List<List<String>> pages() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		List<List<String>> pages = new ArrayList<List<String>>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shared matches helper finds the ListView inside a pager child.
			ListView list = matches(pager.getChildAt(i));
			List<String> rows = new ArrayList<String>();
			// Position 0 is left out of the strings, so each page's list starts at p = 1.
			for (int p = 1; p < list.getAdapter().getCount(); p++) {
				View row = list.getAdapter().getView(p, null, list);
				TextView name = (TextView) row.findViewById(R.id.txtName);
				rows.add(((TextView) row.findViewById(R.id.txtPosition)).getText() + " " + name.getText() + " "
						+ ((TextView) row.findViewById(R.id.txtScore)).getText()
						+ (name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0 ? " *" : ""));
			}
			pages.add(rows);
		}
		return pages;
	}

	@Test
	public void pagesRankMembersByTheStandInsScoresWithOwnRowBold() throws Exception {
		TestSupport.publishBrazilCroatia(2, 1);
		// Against a 2-1 result, "a" with 2-1 is exact for 3 points, while "b" with 1-0 and "c"
		// with 3-1 only have the right winner, for 2 points each.
		User exact = playerPredicting("a", 2, 1), winner = playerPredicting("b", 1, 0), other = playerPredicting("c", 3, 1);
		String league = TestSupport.unique("cup");
		server.createLeague(winner.uid, league, "pw");
		server.joinLeague(exact.uid, league, "pw");
		server.joinLeague(other.uid, league, "pw");
		// The second league holds only the winner, which gives the second tab a single row.
		server.createLeague(winner.uid, TestSupport.unique("solo"), "pw");
		Data.getInstance().setUser(winner, TestSupport.context());

		open();

		TestSupport.await(() -> activity.getActionBar().getTabCount() == 2 && pages().size() == 2);
		assertEquals(league, activity.getActionBar().getTabAt(0).getText());
		// The two players tied on 2 points share position 2, and only the current user's row, the
		// winner's, is starred.
		assertEquals(Arrays.asList("1 " + exact.name + " 3", "2 " + winner.name + " 2 *", "2 " + other.name + " 2"), pages().get(0));
		assertEquals(Arrays.asList("1 " + winner.name + " 2 *"), pages().get(1));
	}

	@Test
	public void adminTabsShowTheMemberCount() throws Exception {
		User admin = TestSupport.admin();
		User member = TestSupport.loggedInPlayer();
		String league = TestSupport.unique("admins");
		// The member creates the league and the admin joins it, so the admin's tab shows a count
		// of 2.
		server.createLeague(member.uid, league, "pw");
		server.joinLeague(admin.uid, league, "pw");
		Data.getInstance().setUser(admin, TestSupport.context());

		open();

		TestSupport.await(() -> activity.getActionBar().getTabCount() > 0);
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < activity.getActionBar().getTabCount(); i++)
			tabs.add(String.valueOf(activity.getActionBar().getTabAt(i).getText()));
		// The list of all tab names is passed as the assertion message, so a failure shows them.
		assertTrue(tabs.toString(), tabs.contains(league + " (2)"));
	}

	@Test
	public void noLeagueShowsCouldNotGetLeaderboardAndOkCloses() throws Exception {
		TestSupport.loggedInPlayer();
		open();

		// A user with no league gets the could_not_get_leaderboard alert, and its OK button
		// finishes the activity.
		AlertDialog alert = TestSupport.awaitAlert(activity.getString(R.string.could_not_get_leaderboard));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> activity.isFinishing());
	}
}
