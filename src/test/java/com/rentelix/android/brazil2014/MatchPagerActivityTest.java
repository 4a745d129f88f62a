/*
 * Tests MatchPagerActivity, where a logged-in player predicts every match before the deadline. The
 * activity shows one tab per group plus a knockout tab, with tables and knockout pairings computed
 * from the predictions, and it uploads new predictions on leaving. setUp fixes the Joda clock two
 * days before the deadline, and tearDown puts back the system clock and the default locale. The
 * row, tap and predict helpers take a page and a match id, and predict goes through
 * PredictActivity using TestSupport.enterScore.
 */
package com.rentelix.android.brazil2014;

import static com.rentelix.android.brazil2014.TestSupport.matches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MatchPagerActivityTest {
	private User player;
	private ActivityController<MatchPagerActivity> controller;
	private MatchPagerActivity activity;
	/**
	 * The starting locale is kept so tearDown can restore it after
	 * rowsShowCountryNamesInTheDefaultLanguage changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		Data.removeInstance();
		TestSupport.startServer();
		player = TestSupport.loggedInPlayer();
		TestSupport.twoDaysBeforeDeadline();
	}

	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
		Locale.setDefault(locale);
	}

	private Tournament tournament() {
		return Data.getInstance().getTournament(TestSupport.context());
	}

	private void open() {
		controller = Robolectric.buildActivity(MatchPagerActivity.class).setup();
		activity = controller.get();
		// Running the main looper lets posted work build the pages before the tests read them.
		ShadowLooper.idleMainLooper();
	}

	private View page(String tableName) {
		return TestSupport.page(activity, tableName);
	}

	private static String row(View page, int matchId, int viewId) {
		return TestSupport.row(matches(page), matchId, viewId);
	}

	private IntentForResult tap(View page, int matchId) {
		return TestSupport.tap(activity, matches(page), matchId);
	}

	private void predict(View page, int matchId, int home, int away) {
		TestSupport.enterScore(activity, tap(page, matchId), home, away);
	}

	@Test
	public void tabsPerGroupAndKnockoutAndGroupPageListsMatchesByKickOffWithTable() {
		open();

		ActionBar bar = activity.getActionBar();
		assertEquals(9, bar.getTabCount());
		assertEquals("Group A", bar.getTabAt(0).getText());
		assertEquals("Group H", bar.getTabAt(7).getText());
		assertEquals("Knockout", bar.getTabAt(8).getText());
		ListAdapter groupA = matches(page("A")).getAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int p = 0; p < groupA.getCount(); p++) ids.add(((Match) groupA.getItem(p)).id);
		// Group A lists its matches by kick-off, which in id terms is 1, 2, 16, 20, 35, 36.
		assertEquals(Arrays.asList(1, 2, 16, 20, 35, 36), ids);
		// With no predictions, every team has 0 points and 0:0, and the order is alphabetical.
		assertEquals(Arrays.asList("Brazil 0 0:0", "Cameroon 0 0:0", "Croatia 0 0:0", "Mexico 0 0:0"), TestSupport.table(page("A")));
	}

	@Test
	public void tapOpensPredictionAndPredictedScoresShowAndReorderTheTable() {
		open();
		PredictActivity predict = TestSupport.openPredict(tap(page("A"), 1));
		assertEquals("Brazil", predict.txtTeamHome.getText().toString());
		assertEquals("Croatia", predict.txtTeamAway.getText().toString());
		assertEquals(R.drawable.bra, shadowOf(predict.imgIconHome.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.hrv, shadowOf(predict.imgIconAway.getDrawable()).getCreatedFromResId());
		assertEquals(tournament().getMatch(1).printDate(), predict.matchDate.getText().toString());
		assertEquals("Predict", predict.btnPredict.getText().toString());
		// A new prediction has no Delete button, unlike an admin's result editor.
		assertEquals(View.GONE, predict.btnDelete.getVisibility());

		predict(page("A"), 1, 0, 1);
		predict(page("A"), 2, 2, 0);

		assertEquals("0 - 1", row(page("A"), 1, R.id.txtResult));
		assertEquals("2 - 0", row(page("A"), 2, R.id.txtResult));
		// Brazil 0-1 Croatia and Mexico 2-0 Cameroon give Mexico and Croatia 3 points each, and
		// Mexico goes first on 2:0 against 1:0.
		assertEquals(Arrays.asList("Mexico 3 2:0", "Croatia 3 1:0", "Brazil 0 0:1", "Cameroon 0 0:2"), TestSupport.table(page("A")));
	}

	@Test
	public void predictionEnteredAcrossARecreationIsKept() {
		open();
		IntentForResult started = tap(page("A"), 2);
		PredictActivity predict = TestSupport.openPredict(started);
		predict.numberPickerHome.setValue(3);
		predict.btnPredict.performClick();
		// Recreating the activity before its result arrives checks that the request can still be
		// matched afterwards.
		activity = controller.recreate().get();

		// The saved result is delivered to the recreated activity using the request code recorded
		// before the recreation.
		shadowOf(activity).callOnActivityResult(started.requestCode, shadowOf(predict).getResultCode(), shadowOf(predict).getResultIntent());

		assertEquals(2, tournament().getMatch(2).prediction.goalsHome);
	}

	@Test
	public void knockoutRowsFollowPredictedGroupWinnersAndRefuseDraws() {
		Tournament tournament = tournament();
		// A 1-0 Brazil prediction makes Brazil the group A winner, which the knockout tab uses as
		// the home side of match 49.
		tournament.addPrediction(1, new Result(tournament.getTeam(1), tournament.getTeam(2), 1, 0));
		open();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(8);
		ShadowLooper.idleMainLooper();

		View knockout = page("49");
		assertEquals("Brazil", row(knockout, 49, R.id.txtTeamHome));
		assertEquals("B - 2", row(knockout, 49, R.id.txtTeamAway));

		PredictActivity predict = TestSupport.openPredict(tap(knockout, 49));
		predict.numberPickerHome.setValue(2);
		predict.numberPickerAway.setValue(2);
		predict.btnPredict.performClick();
		// A 2-2 knockout prediction is refused: PredictActivity stays open and shows the
		// cannot_be_draw alert.
		assertFalse(predict.isFinishing());
		assertEquals(predict.getString(R.string.cannot_be_draw), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void afterDeadlineTapOpensNothing() {
		// On the real clock the deadline has passed, so a tap starts nothing and returns null.
		DateTimeUtils.setCurrentMillisSystem();
		open();

		assertNull(tap(page("A"), 1));
	}

	@Test
	public void leavingUploadsNewPredictionsAndCloses() throws Exception {
		open();
		predict(page("A"), 1, 3, 2);

		// Pressing back starts the upload, and the activity only finishes once it succeeds.
		activity.onBackPressed();
		TestSupport.await(() -> activity.isFinishing());

		JSONObject uploaded = new UserFunctions().getPredictions(player.uid).getJSONObject("1");
		assertEquals(3, uploaded.getInt("goalsHome"));
		assertEquals(2, uploaded.getInt("goalsAway"));
		// After a successful upload the tournament no longer reports new predictions.
		assertFalse(tournament().hasNewPredictions());
	}

	@Test
	public void failedUploadOffersRetryOrLater() {
		// A uid the server does not know makes the upload fail.
		Data.getInstance().setUser(new User(-1, "ghost@example.com", "ghost", "", "not-on-server", false), TestSupport.context());
		Tournament tournament = tournament();
		tournament.addPrediction(2, new Result(tournament.getTeam(3), tournament.getTeam(4), 1, 1));
		open();

		activity.onBackPressed();
		AlertDialog dialog = TestSupport.awaitAlert(activity.getString(R.string.could_not_sync_predictions));
		assertEquals(activity.getString(R.string.try_again), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// On failure the activity stays open and offers try_again as the positive button.
		assertFalse(activity.isFinishing());

		// The negative choice gives up on the upload and closes the activity anyway.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadWithServerUnreachableOffersRetry() throws Exception {
		Tournament tournament = tournament();
		tournament.addPrediction(2, new Result(tournament.getTeam(3), tournament.getTeam(4), 1, 1));
		open();
		TestSupport.serverReachable(false);
		activity.onBackPressed();
		TestSupport.awaitAlert(activity.getString(R.string.could_not_sync_predictions));
	}

	@Test
	public void openingFetchesThePlayersPredictionsAndRebuildsThePages() throws Exception {
		// A 4-0 prediction already on the server must be fetched on opening, which rebuilds the
		// page and gives Brazil "3 4:0".
		TestSupport.uploadBrazilCroatiaPrediction(player.uid, 4, 0);

		open();

		TestSupport.await(() -> page("A") != null && "4 - 0".equals(row(page("A"), 1, R.id.txtResult)));
		assertEquals("Brazil 3 4:0", TestSupport.table(page("A")).get(0));
	}

	@Test
	public void predictionsAndUnsentFlagSurviveARestart() {
		open();
		predict(page("A"), 16, 1, 2);
		// Pausing and stopping persists the predictions, and clearing the singleton forces the
		// reload from storage that the asserts read.
		controller.pause().stop();

		Data.removeInstance();
		Tournament reloaded = tournament();
		assertEquals(1, reloaded.getMatch(16).prediction.goalsHome);
		assertEquals(2, reloaded.getMatch(16).prediction.goalsAway);
		assertTrue(reloaded.hasNewPredictions());
	}

	@Test
	public void rowsShowCountryNamesInTheDefaultLanguage() {
		open();
		View groupA = page("A");
		// Each row is rendered again after the default locale changes, so the name follows that
		// language; "fr" expects the English name.
		String[][] expected = { { "de", "Brasilien" }, { "es", "Brasil" }, { "ru", "Бразилия" }, { "nb", "Brasil" }, { "fr", "Brazil" } };
		for (String[] language : expected) {
			Locale.setDefault(new Locale(language[0]));
			assertEquals(language[0], language[1], row(groupA, 1, R.id.txtTeamHome));
		}
		Locale.setDefault(new Locale("de"));
		assertEquals("Kroatien", row(groupA, 1, R.id.txtTeamAway));
	}
}
