/*
 * Holds the two teams of a match and their goals, with -1 meaning a goal count not yet entered,
 * and derives the outcome from the goals. The comparison methods score a prediction against the
 * actual result.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class Result implements Serializable {
	private static final long serialVersionUID = -8017993223784571504L;
	
	public Team teamHome;
	public Team teamAway;
	public int goalsHome = -1;
	public int goalsAway = -1;

	public Result(Team teamHome, Team teamAway) {
		this.teamHome = teamHome;
		this.teamAway = teamAway;
		this.goalsAway = -1;
		this.goalsHome = -1;
	}
	
	public Result(Team teamHome, Team teamAway, int goalsHome, int goalsAway) {
		this.teamHome = teamHome;
		this.teamAway = teamAway;
		this.goalsHome = goalsHome;
		this.goalsAway = goalsAway;
	}

	public static enum Winner {
		HOME, AWAY, TIE, UNKNOWN, FILENOTFOUND
	}

	/**
	 * Goals are compared directly, so a Result with both counts still -1 reports TIE; callers
	 * check isValid first where that matters.
	 */
	public Winner getWinner() {
		Winner result = Winner.UNKNOWN;
		if (goalsHome > goalsAway)
			result = Winner.HOME;
		else if (goalsHome < goalsAway)
			result = Winner.AWAY;
		else if (goalsHome == goalsAway)
			result = Winner.TIE;
		return result;
	}
	
	/**
	 * The winning team's id, or -1 for a tie, which hasSameTeamWinner uses to ignore ties.
	 */
	public int getWinnerTeamId() {
		Winner winner = getWinner();
		return (winner == Winner.HOME) ? teamHome.getId() : (winner == Winner.AWAY) ? teamAway.getId() : -1; 
	}
	
	/**
	 * True when both results hold the same two team ids, in either home/away order.
	 */
	public boolean hasSameTeams(Result prediction) {
		return (this.teamHome.getId() == prediction.teamHome.getId() && this.teamAway.getId() == prediction.teamAway.getId()) ||
			((this.teamHome.getId() == prediction.teamAway.getId() && this.teamAway.getId() == prediction.teamHome.getId()));
	}
	
	public boolean hasSameWinner(Result prediction) {
		return this.getWinner() == prediction.getWinner();
	}
	
	public boolean hasSameTeamWinner(Result prediction) {
		int team = this.getWinnerTeamId();
		int thisTeam = prediction.getWinnerTeamId();
		return team == thisTeam && team != -1; 
	}
	
	public boolean hasSameScore(Result prediction) {
		return this.goalsHome == prediction.goalsHome && this.goalsAway == prediction.goalsAway;
	}

	public boolean isValid() {
		return goalsHome != -1 && goalsAway != -1;
	}
}
