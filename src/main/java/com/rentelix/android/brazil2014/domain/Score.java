/*
 * Accumulates the points one prediction earns: scoreTotal sums every award, while correctScore,
 * correctPrediction and correctTeam keep separate subtotals. Match.calcScore calls the award
 * methods, and point values are fixed per instance.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class Score implements Serializable {
	private static final long serialVersionUID = 784662838415905109L;

	public int scoreTotal = 0;
	public int correctScore = 0;
	public int correctPrediction = 0;
	public int correctTeam = 0;
	private int pointsCorrectScore = 1;
	private int pointsCorrectPredicion = 2;
	private int pointsCorrectTeamWinnerFinal = 25;
	private int pointsCorrectTeamRoundOf16 = 5;
	private int pointsCorrectTeamQuarterFinal = 10;
	private int pointsCorrectTeamSemiFinal = 15;
	private int pointsCorrectTeamBronzeFinal = 20;
	private int pointsCorrectTeamFinal = 20;

	/**
	 * One point for an exact score; level is not consulted.
	 */
	public void hasCorrectScore(Table.Level level) {
		scoreTotal += pointsCorrectScore;
		correctScore += pointsCorrectScore;
	}

	/**
	 * Two points for the right outcome (home win, away win or tie); level is not consulted.
	 */
	public void hasCorrectPrediction(Table.Level level) {
		scoreTotal += pointsCorrectPredicion;
		correctPrediction += pointsCorrectPredicion;
	}
	
	/**
	 * 25 points only when the level is FINAL, added to scoreTotal but to no subtotal; any other
	 * level adds nothing.
	 */
	public void hasCorrectTeamWinner(Table.Level level) {
		if (level == Table.Level.FINAL)
			scoreTotal += pointsCorrectTeamWinnerFinal;
	}
	
	/**
	 * Points grow with the round reached, from 5 for FINAL16 up to 20 for BRONZEFINAL and FINAL;
	 * GROUP32 adds nothing.
	 */
	public void hasCorrectTeam(Table.Level level) {
		if (level == Table.Level.FINAL16) {
			scoreTotal += pointsCorrectTeamRoundOf16;
			correctTeam += pointsCorrectTeamRoundOf16;
		} else if (level == Table.Level.QUARTERFINAL) {
			scoreTotal += pointsCorrectTeamQuarterFinal;
			correctTeam += pointsCorrectTeamQuarterFinal;
		} else if (level == Table.Level.SEMIFINAL) {
			scoreTotal += pointsCorrectTeamSemiFinal;
			correctTeam += pointsCorrectTeamSemiFinal;
		} else if (level == Table.Level.BRONZEFINAL) {
			scoreTotal += pointsCorrectTeamBronzeFinal;
			correctTeam += pointsCorrectTeamBronzeFinal;
		} else if (level == Table.Level.FINAL) {
			scoreTotal += pointsCorrectTeamFinal;
			correctTeam += pointsCorrectTeamFinal;
		}
	}

}
