/*
 * Checks that GroupsActivity and KnockoutsActivity build their result tables from results
 * published on the server, both on opening and after a refresh. setUp clears Data, starts the
 * server and logs in a player. publishGroupA fills matches 1 and 2 of a separate Tournament and
 * publishes it, so the app's own tournament is changed only by what the activities fetch.
 */
package com.rentelix.android.brazil2014;

import static com.rentelix.android.brazil2014.TestSupport.matches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;

import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.fragment.MatchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GroupsAndKnockoutsActivityTest {

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		TestSupport.startServer();
		TestSupport.loggedInPlayer();
	}

	/** Group A on the stand-in: Brazil - Croatia and Mexico - Cameroon. */
	private static void publishGroupA(int brazil, int croatia, int mexico, int cameroon) throws Exception {
		// A new Data is used instead of getInstance, so the published results do not go into the
		// tournament the activity reads.
		Tournament results = new Data().getTournament(TestSupport.context());
		results.addResult(1, new Result(results.getTeam(1), results.getTeam(2), brazil, croatia));
		results.addResult(2, new Result(results.getTeam(3), results.getTeam(4), mexico, cameroon));
		TestSupport.publishResults(results);
	}

	@Test
	public void groupPagesShowResultTablesAndRefreshFetchesAgain() throws Exception {
		// Brazil 3-0 Croatia and Mexico 1-1 Cameroon put Brazil on top, with the row read as name,
		// points and goals for:against: "Brazil 3 3:0".
		publishGroupA(3, 0, 1, 1);
		ActivityController<GroupsActivity> controller = Robolectric.buildActivity(GroupsActivity.class).setup();
		final GroupsActivity activity = controller.get();

		ActionBar bar = activity.getActionBar();
		assertEquals(8, bar.getTabCount());
		assertEquals("Group A", bar.getTabAt(0).getText());
		assertEquals("Group H", bar.getTabAt(7).getText());
		// Page "A" may not exist until the pager builds it, so it is checked for null before its
		// table is read.
		TestSupport.await(() -> TestSupport.page(activity, "A") != null
				&& TestSupport.table(TestSupport.page(activity, "A")).get(0).equals("Brazil 3 3:0"));
		assertEquals("3 - 0", TestSupport.row(matches(TestSupport.page(activity, "A")), 1, R.id.txtResult));
		// A group of four plays each pair once, 4 * 3 / 2 = 6 matches.
		assertEquals(6, matches(TestSupport.page(activity, "A")).getAdapter().getCount());

		// Turning match 1 into a 0-2 win for Croatia gives Croatia 3 points and the lead with
		// "Croatia 3 2:0" after the refresh.
		publishGroupA(0, 2, 1, 1);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		TestSupport.await(() -> TestSupport.page(activity, "A") != null
				&& TestSupport.table(TestSupport.page(activity, "A")).get(0).equals("Croatia 3 2:0"));

		controller.destroy();
		// Once the activity is destroyed, no MatchFragment may stay registered as a standings
		// listener on group 1.
		for (Object listener : Data.getInstance().getTournament(activity).getGroup(1).getTeamStandingsResultListeners())
			assertFalse(listener instanceof MatchFragment);
	}

	@Test
	public void knockoutTabListsSixteenMatchesWithTeamsFromResultTables() throws Exception {
		publishGroupA(3, 0, 1, 1);
		final KnockoutsActivity activity = Robolectric.buildActivity(KnockoutsActivity.class).setup().get();

		assertEquals(1, activity.getActionBar().getTabCount());
		assertEquals("Knockout", activity.getActionBar().getTabAt(0).getText());
		// Brazil tops group A, so it appears as the home side of match 49 once the results arrive.
		TestSupport.await(() -> TestSupport.page(activity, "49") != null
				&& "Brazil".equals(TestSupport.row(matches(TestSupport.page(activity, "49")), 49, R.id.txtTeamHome)));
		// With 64 matches in all and 8 groups of 6, 64 - 48 = 16 matches remain for the knockout
		// tab.
		assertEquals(16, matches(TestSupport.page(activity, "49")).getAdapter().getCount());
		// The away side of match 49 still shows the text "B - 2".
		assertEquals("B - 2", TestSupport.row(matches(TestSupport.page(activity, "49")), 49, R.id.txtTeamAway));
	}
}
