/*
 * Plain JUnit tests, without Robolectric, of the Tournament rules: group table order, countdown
 * text, points for group and knockout matches, filling knockout slots from group tables, and
 * result validity. setUp builds a fresh Data with a null context, so no tournament state passes
 * between tests. The helpers add predictions or results by match id, reusing the teams already in
 * that match's slot.
 */
package com.rentelix.android.brazil2014.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;

/** The rules the prediction jobs rest on, on the app's own tournament setup. */
public class TournamentRulesTest {
	private Tournament tournament;

	@Before
	public void setUp() {
		Data data = new Data();
		data.initTournamentSetup(null);
		tournament = data.getTournament(null);
	}

	private void predict(int matchId, int home, int away) {
		Match match = tournament.getMatch(matchId);
		tournament.addPrediction(matchId, new Result(match.prediction.teamHome, match.prediction.teamAway, home, away));
	}

	private void result(int matchId, int home, int away) {
		Match match = tournament.getMatch(matchId);
		tournament.addResult(matchId, new Result(match.result.teamHome, match.result.teamAway, home, away));
	}

	private List<String> groupA() {
		List<String> names = new ArrayList<String>();
		for (TeamStanding standing : tournament.getGroup(1).getTeamStandingsPrediction())
			names.add(standing.team.getIso());
		return names;
	}

	@Test
	public void tableOrdersByPointsThenGoalDifference() {
		predict(1, 1, 0); // BRA-HRV
		predict(2, 5, 0); // MEX-CMR
		// MEX and BRA both have 3 points, but MEX's goal difference of +5 beats BRA's +1; HRV at
		// -1 stays above CMR at -5.
		assertEquals(Arrays.asList("MEX", "BRA", "HRV", "CMR"), groupA());
	}

	@Test
	public void tableOrdersByGoalsScoredBeforeName() {
		predict(1, 2, 3); // HRV wins, 3 goals
		predict(2, 0, 1); // CMR wins, 1 goal
		// HRV and CMR tie on 3 points and +1, and HRV scored 3 goals to CMR's 1; BRA and MEX tie
		// on 0 points and -1, and BRA scored 2 to MEX's 0.
		assertEquals(Arrays.asList("HRV", "CMR", "BRA", "MEX"), groupA());
	}

	@Test
	public void tableOrdersByHeadToHeadBeforeName() {
		predict(1, 0, 1);  // HRV beat BRA
		predict(35, 0, 1); // CMR-BRA: BRA 3 points, 1:1
		predict(36, 0, 1); // HRV-MEX: HRV 3 points, 1:1
		// MEX leads with 3 points and +1; HRV and BRA both have 3 points and 1:1, so HRV's win
		// over BRA puts it above, although BRA comes first by name; CMR has 0.
		assertEquals(Arrays.asList("MEX", "HRV", "BRA", "CMR"), groupA());
	}

	@Test
	public void tableWithoutGamesOrdersByName() {
		assertEquals(Arrays.asList("BRA", "CMR", "HRV", "MEX"), groupA());
		// Position 2 gives HRV, not CMR, which is second in the name-ordered table just checked.
		assertEquals("HRV", tournament.getGroup(1).getTeam("2").getIso());
	}

	@Test
	public void countdownCountsMonthsAsDays() {
		// Forty days and one minute before the deadline is more than a month, yet it is still
		// shown in days.
		DateTimeUtils.setCurrentMillisFixed(tournament.getDeadlineDate().minusDays(40).minusMinutes(1).getMillis());
		try {
			assertEquals("40d 00h 01m 00s ", tournament.getDeadline());
			assertEquals("40d 00h 01m ", tournament.getDeadline(tournament.getDeadlineDate()));
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	@Test
	public void groupMatchScoresRightWinnerAndExactScore() {
		predict(1, 2, 0);
		result(1, 1, 0);
		predict(2, 2, 1);
		result(2, 2, 1);
		predict(3, 1, 1);
		result(3, 0, 1);
		// Match 1 has the right winner but the wrong score, 2 points; match 2 is an exact score,
		// 3; match 3 predicts a draw against an away win, 0; the total is 5.
		assertEquals(2, tournament.getScore(tournament.getMatch(1)).scoreTotal);
		assertEquals(3, tournament.getScore(tournament.getMatch(2)).scoreTotal);
		assertEquals(0, tournament.getScore(tournament.getMatch(3)).scoreTotal);
		assertEquals(5, tournament.getScore());
	}

	@Test
	public void knockoutTeamsReachingEachRoundScore() {
		int[][] matchAndPoints = { { 49, 5 }, { 57, 10 }, { 61, 15 }, { 63, 20 }, { 64, 20 } };
		for (int[] round : matchAndPoints) {
			// A fresh tournament each round, so earlier rounds add nothing to this match's score.
			setUp();
			Team home = tournament.getTeam(1), away = tournament.getTeam(6);
			tournament.addPrediction(round[0], new Result(home, away, 1, 0));
			tournament.addResult(round[0], new Result(home, away, 0, 1));
			// Both predicted teams reached the round and each earns its points, but the predicted
			// home win lost, so there are no winner points: match 57 gives 2 × 10 = 20.
			assertEquals("match " + round[0], 2 * round[1], tournament.getScore(tournament.getMatch(round[0])).scoreTotal);
		}
	}

	@Test
	public void finalWinnerEarnsItsBonus() {
		Team home = tournament.getTeam(1), away = tournament.getTeam(6);
		tournament.addPrediction(64, new Result(home, away, 1, 0));
		tournament.addResult(64, new Result(home, away, 2, 0));
		// right winner 2, both finalists 2 x 20, the final's winner 25
		assertEquals(67, tournament.getScore(tournament.getMatch(64)).scoreTotal);
	}

	@Test
	public void knockoutSlotTakesTheTeamAtItsPositionOnceThatTeamHasPlayed() {
		Match roundOf16 = tournament.getMatch(51); // B 1 - A 2
		Match opener = tournament.getMatch(49);    // A 1 - B 2
		assertTrue(opener.prediction.teamHome instanceof TeamLink);

		predict(1, 1, 0); // BRA 3 points; second place CMR has not played
		assertSame(tournament.getTeam(1), opener.prediction.teamHome);
		assertTrue(roundOf16.prediction.teamAway instanceof TeamLink);
		assertEquals("A - 2", roundOf16.prediction.teamAway.getName());

		predict(2, 0, 0); // now MEX and CMR have played: second place is CMR
		// After MEX-CMR 0-0, BRA has 3 points, while CMR and MEX have 1 point and 0:0 each; CMR
		// comes first by name, so CMR is second.
		assertSame(tournament.getTeam(4), roundOf16.prediction.teamAway);
	}

	@Test
	public void resultIsValidOnlyWithBothScores() {
		Team home = tournament.getTeam(1), away = tournament.getTeam(2);
		assertFalse(new Result(home, away).isValid());
		assertFalse(new Result(home, away, 1, -1).isValid());
		assertFalse(new Result(home, away, -1, 0).isValid());
		// A negative score on either side makes a result invalid; 0-0 is valid.
		assertTrue(new Result(home, away, 0, 0).isValid());
	}
}
