/*
 * Models one fixture with a predicted and an actual Result, and reports every change of either to
 * its listeners, among them the owning Table once Table.addMatch has run. A side that is a
 * TeamLink is resolved later. The constructor subscribes the match to the linked table's
 * standings, and each standings update swaps in the team now at the linked position and notifies
 * again, so changes ripple into later rounds.
 */
package com.rentelix.android.brazil2014.domain;

import com.rentelix.android.brazil2014.listener.PredictionListener;
import com.rentelix.android.brazil2014.listener.ResultListener;
import com.rentelix.android.brazil2014.listener.TeamStandingsPredictionListener;
import com.rentelix.android.brazil2014.listener.TeamStandingsResultListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Match implements Comparable<Match>, Serializable, TeamStandingsPredictionListener, TeamStandingsResultListener {
	private static final long serialVersionUID = -8239541544711210090L;
	
	public int id;
	public String date; // YYYY-MM-DD HH:mm:ss
	public Team teamHome;
	public Team teamAway;
	public Result prediction;
	public Result result;
	private Table group;
	private List<PredictionListener> predictionListeners;
	private List<ResultListener> resultListeners;

	public Match(int id, String date, Team teamHome, Team teamAway) {
		this.id = id;
		this.date = date;
		this.teamHome = teamHome;
		this.teamAway = teamAway;
		// Both start with -1 goals, so isValid stays false until a score is added.
		this.prediction = new Result(teamHome, teamAway);
		this.result = new Result(teamHome, teamAway);
		this.predictionListeners = new ArrayList<PredictionListener>();
		this.resultListeners = new ArrayList<ResultListener>();
		// Listens to both standings kinds of the linked table; with both sides linked to one
		// table, the match is registered there twice.
		if (this.teamHome instanceof TeamLink) {
			((TeamLink)this.teamHome).getTable().addTeamStandingsPredictionListener(this);
			((TeamLink)this.teamHome).getTable().addTeamStandingsResultListener(this);
		}
		if (this.teamAway instanceof TeamLink) {
			((TeamLink)this.teamAway).getTable().addTeamStandingsPredictionListener(this);
			((TeamLink)this.teamAway).getTable().addTeamStandingsResultListener(this);
		}
	}
	
	/**
	 * Stored times are read as Sao Paulo local time whatever the device zone is.
	 */
	private DateTime parseBrazilTime(String dateStr) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID("America/Sao_Paulo"));
		return formatter.parseDateTime(dateStr);
	}
	
	public DateTime getDate() {
		return parseBrazilTime(date);
	}
	
	/**
	 * Shows the stored time converted into the device's default zone.
	 */
	public String printDate() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm - dd MMM yyyy");
		return fmt.print(parseBrazilTime(date).withZone(DateTimeZone.getDefault()));
	}
	
	public String toString() {
		return id + ": " + teamHome.getName() + " - " + teamAway.getName();
	}

	/**
	 * Plain string comparison, which follows time order because the stored format runs from year
	 * down to second with fixed-width fields; equal times fall back to id.
	 */
	@Override
	public int compareTo(Match match) {
		int d = date.compareTo(match.date);
		if (d == 0)
			return Double.compare(id, match.id);
		return d;
	}
	
	/**
	 * The owning table rebuilds its prediction standings in response, which can update linked
	 * matches in later rounds.
	 */
	public void addPrediction(Result result) {
		this.prediction = result;
		notifyPredicitionListeners(result);
	}
	
	public void addResult(Result result) {
		this.result = result;
		notifyResultListeners(result);
	}
	
	/**
	 * Resets to a fresh Result with -1 goals rather than null, so the match drops out of standings
	 * and scoring while the field stays non-null.
	 */
	public void removePrediction() {
		this.prediction = new Result(teamHome, teamAway);
		notifyPredicitionListeners(prediction);
	}
	
	public void removeResult() {
		this.result = new Result(teamHome, teamAway);
		notifyResultListeners(result);
	}
	
	private void notifyPredicitionListeners(Result newPrediction) {
		for (PredictionListener predictionHandler : predictionListeners) {
			predictionHandler.onPrediction(this, newPrediction);
		}
	}
	
	public void addPredictionListener(PredictionListener predictionHandler) {
		predictionListeners.add(predictionHandler);
	}
	
	public void removePredictionListener(PredictionListener predictionHandler) {
		predictionListeners.remove(predictionHandler);
	}
	
	private void notifyResultListeners(Result newResult) {
		for (ResultListener resultHandler : resultListeners) {
			resultHandler.onResult(this, newResult);
		}
	}
	
	public void addResultListener(ResultListener resultHandler) {
		resultListeners.add(resultHandler);
	}
	
	public void removeResultListener(ResultListener resultHandler) {
		resultListeners.remove(resultHandler);
	}

	/**
	 * Points need both results valid. Outcome and exact-score points also need the same two teams
	 * in either order, while the winner-team check compares winning team ids. Example: predicted
	 * 2-1, actual 2-1, same teams gives 2 + 1 = 3 points, plus 25 in a FINAL-level table. The
	 * group must be set before any check passes.
	 */
	public Score calcScore() {
		Score score = new Score();
		if (prediction.isValid() && result.isValid()) {
			if (prediction.hasSameTeams(result)) {
				if (prediction.hasSameWinner(result))
					score.hasCorrectPrediction(getGroup().level);
				if (prediction.hasSameScore(result))
					score.hasCorrectScore(getGroup().level);
			}
			if (prediction.hasSameTeamWinner(result))
				score.hasCorrectTeamWinner(getGroup().level);
		}
		return score;
	}
	
	/**
	 * Any type other than PREDICTION reads the result; a null Result gives UNKNOWN.
	 */
	public Result.Winner getWinner(TeamStanding.Type type) {
		return (type == TeamStanding.Type.PREDICTION) ?  ((prediction != null) ? prediction.getWinner() : Result.Winner.UNKNOWN) : 
			((result != null) ? result.getWinner() : Result.Winner.UNKNOWN);
	}
	
	public void setGroup(Table group) {
		this.group = group;
	}
	
	public Table getGroup() {
		return this.group;
	}

	/**
	 * Only sides linked to the calling table change, and only in prediction; teamHome and teamAway
	 * keep the link so later updates still resolve. Each changed side notifies separately.
	 */
	@Override
	public void onPredictionStandings(Table table, ArrayList<TeamStanding> teamStandings) {
		if ((this.teamHome instanceof TeamLink) && isLinkToTable((TeamLink)this.teamHome, table)) {
			this.prediction.teamHome = getTeamFromStandings(table, teamStandings, (TeamLink)this.teamHome, this.teamHome);
			notifyPredicitionListeners(prediction);
		}
		if ((this.teamAway instanceof TeamLink) && isLinkToTable((TeamLink)this.teamAway, table)) {
			this.prediction.teamAway = getTeamFromStandings(table, teamStandings, (TeamLink)this.teamAway, this.teamAway);
			notifyPredicitionListeners(prediction);
		}
	}
	
	/**
	 * Mirror of onPredictionStandings for actual results.
	 */
	@Override
	public void onResultStandings(Table table, ArrayList<TeamStanding> teamStandings) {
		if ((this.teamHome instanceof TeamLink) && isLinkToTable((TeamLink)this.teamHome, table)) {
			this.result.teamHome = getTeamFromStandings(table, teamStandings, (TeamLink)this.teamHome, this.teamHome);
			notifyResultListeners(this.result);
		}
		if ((this.teamAway instanceof TeamLink) && isLinkToTable((TeamLink)this.teamAway, table)) {
			this.result.teamAway = getTeamFromStandings(table, teamStandings, (TeamLink)this.teamAway, this.teamAway);
			notifyResultListeners(this.result);
		}
	}
	
	private Boolean isLinkToTable(TeamLink team, Table table) {
		return team.getTable().id == table.id;
	}
	
	/**
	 * Positions are 1-based: position 2 reads index 1, which is second place in the sorted list.
	 * The link itself is kept when the index is past the list or the team there has no counted
	 * game yet.
	 */
	private Team getTeamFromStandings(Table table, ArrayList<TeamStanding> teamStandings, TeamLink teamLink, Team defaultValue) {
		Team t = defaultValue;
		int index = teamLink.getPosition() - 1;
		//if standing has values
		if (index < teamStandings.size() && teamLink.getPosition() >= 0) {
			TeamStanding ts = teamStandings.get(index);
			if (ts.games > 0)
				t = ts.team;
		}
		return t;
	}
}
