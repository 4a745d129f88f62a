/*
 * Drives FixturesActivity under Robolectric against a server started for each test. The tests
 * check the list of all 64 matches, the results fetched from the server, the points for a player's
 * prediction, and how an admin saves, deletes, uploads or discards results. Each test first clears
 * the Data singleton so no user or tournament carries over. The helpers open the activity and wait
 * for match 1, Brazil - Croatia, to show a given result, then read the server's stored results
 * back through UserFunctions.
 */
package com.rentelix.android.brazil2014;

import static com.rentelix.android.brazil2014.TestSupport.row;
import static com.rentelix.android.brazil2014.TestSupport.publishBrazilCroatia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FixturesActivityTest {
	private FixturesActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		TestSupport.startServer();
	}

	private void open() {
		activity = Robolectric.buildActivity(FixturesActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listviewMatches);
	}

	private void awaitResult(final String shown) {
		// Loading is asynchronous, so this polls until the row for match 1 shows the expected text
		// rather than reading it straight after open.
		TestSupport.await(() -> shown.equals(row(list, 1, R.id.txtResult)));
	}

	private static JSONObject serverResults() throws Exception {
		// The server's results are keyed by match id as a string; for example, "1" holds goalsHome
		// and goalsAway.
		return new UserFunctions().getMatchResults().getJSONObject("results");
	}

	@Test
	public void listsAllMatchesByKickOffWithServerResultsAndPointsAndFetchesOnRefresh() throws Exception {
		publishBrazilCroatia(2, 1);
		TestSupport.loggedInPlayer();
		Tournament tournament = Data.getInstance().getTournament(TestSupport.context());
		// A 2-1 prediction on a 2-1 result is an exact hit, which the row shows as "+3".
		tournament.addPrediction(1, new Result(tournament.getTeam(1), tournament.getTeam(2), 2, 1));
		open();

		awaitResult("2 - 1");
		assertEquals(64, list.getAdapter().getCount());
		// Each position p is compared with p - 1, giving 63 checks over positions 0 to 63, so the
		// list must be strictly ascending under Match.compareTo.
		for (int p = 1; p < 64; p++)
			assertTrue(((Match) list.getAdapter().getItem(p - 1)).compareTo((Match) list.getAdapter().getItem(p)) < 0);
		assertEquals("+3", row(list, 1, R.id.txtScore));
		// A logged-in player's tap starts no activity, so tap returns null.
		assertNull("a player's tap opens nothing", TestSupport.tap(activity, list, 1));

		publishBrazilCroatia(0, 0);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		awaitResult("0 - 0");
		// After the server changes to 0-0, the 2-1 prediction no longer scores, and the score cell
		// becomes empty.
		assertEquals("", row(list, 1, R.id.txtScore));
	}

	@Test
	public void adminSavesAndDeletesAResult() throws Exception {
		publishBrazilCroatia(1, 1);
		Data.getInstance().setUser(TestSupport.admin(), TestSupport.context());
		open();
		awaitResult("1 - 1");

		// For an admin, a tap opens PredictActivity as an editor showing Save and a visible Delete
		// button.
		IntentForResult started = TestSupport.tap(activity, list, 1);
		PredictActivity editor = TestSupport.openPredict(started);
		assertEquals("Save", editor.btnPredict.getText().toString());
		assertEquals(View.VISIBLE, editor.btnDelete.getVisibility());
		TestSupport.enterScore(activity, started, 3, 0);
		assertEquals("3 - 0", row(list, 1, R.id.txtResult));

		started = TestSupport.tap(activity, list, 1);
		PredictActivity deleter = TestSupport.openPredict(started);
		deleter.btnDelete.performClick();
		// The delete result is handed back to FixturesActivity by hand with receiveResult, and the
		// row then shows no result.
		shadowOf(activity).receiveResult(started.intent, shadowOf(deleter).getResultCode(), shadowOf(deleter).getResultIntent());
		assertEquals("", row(list, 1, R.id.txtResult));
	}

	/** An admin with one local edit, Brazil - Croatia 3 - 0 over the stand-in's 1 - 1, asked on refresh. */
	private AlertDialog refreshWithLocalEdit(User admin) throws Exception {
		publishBrazilCroatia(1, 1);
		Data.getInstance().setUser(admin, TestSupport.context());
		open();
		awaitResult("1 - 1");
		TestSupport.enterScore(activity, TestSupport.tap(activity, list, 1), 3, 0);
		// With one unsent local edit, refresh asks whether to register results, and this dialog is
		// returned for the caller to answer.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		return TestSupport.awaitAlert(activity.getString(R.string.register_results_question));
	}

	@Test
	public void refreshRegistersTheAdminsResultsThenFetchesThem() throws Exception {
		AlertDialog question = refreshWithLocalEdit(TestSupport.admin());
		// The list keeps showing the local 3 - 0 before the upload, so the test detects the later
		// fetch by a new adapter object.
		final Object before = list.getAdapter();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		TestSupport.await(() -> list.getAdapter() != before);
		assertEquals(3, serverResults().getJSONObject("1").getInt("goalsHome"));
		assertEquals("3 - 0", row(list, 1, R.id.txtResult));
	}

	@Test
	public void refreshCanDiscardTheLocalEdits() throws Exception {
		AlertDialog question = refreshWithLocalEdit(TestSupport.admin());
		// The negative button drops the local edit, so the list falls back to the server's 1 - 1
		// and the server keeps 1 home goal.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		awaitResult("1 - 1");
		assertEquals(1, serverResults().getJSONObject("1").getInt("goalsHome"));
	}

	@Test
	public void refusedUploadShowsSyncFailed() throws Exception {
		User player = TestSupport.loggedInPlayer();
		// This is the same player with the last User flag set to true. The server refuses the
		// upload, so a sync_failed alert shows and match 1 keeps 1 home goal.
		User notAdminOnServer = new User(player.id, player.email, player.name, player.modifiedDate, player.uid, true);
		refreshWithLocalEdit(notAdminOnServer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		TestSupport.awaitAlert(activity.getString(R.string.sync_failed));
		assertEquals(1, serverResults().getJSONObject("1").getInt("goalsHome"));
	}
}
