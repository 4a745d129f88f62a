/*
 * A group or knockout round that holds teams and matches keyed by id and keeps two sorted
 * standings lists, one built from predictions and one from results. It listens to every match
 * added through addMatch and rebuilds the matching list from scratch on each change. It then
 * passes the sorted list to standings listeners, usually matches in later rounds whose sides are
 * TeamLinks to positions here. Sorting calls back into compareTeamStandings for head-to-head ties,
 * and the transient listener lists start empty after deserialization until registered again.
 */
package com.rentelix.android.brazil2014.domain;

import com.rentelix.android.brazil2014.listener.PredictionListener;
import com.rentelix.android.brazil2014.listener.ResultListener;
import com.rentelix.android.brazil2014.listener.TeamStandingsPredictionListener;
import com.rentelix.android.brazil2014.listener.TeamStandingsResultListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Table implements Serializable, PredictionListener, ResultListener, Comparable<Table> {
	private static final long serialVersionUID = 7894834599931889944L;

	public enum Type { GROUP, KNOCKOUT };
	public enum Level { GROUP32, FINAL16, QUARTERFINAL, SEMIFINAL, BRONZEFINAL, FINAL }; 
	public int id;
	public String name;
	public Type type;
	public Level level;
	/**
	 * Keyed by team id; adding a team with an existing id replaces it.
	 */
	private HashMap<Integer, Team> teams;
	private HashMap<Integer, Match> matches;
	private ArrayList<TeamStanding> teamStandingsPrediction;
	private ArrayList<TeamStanding> teamStandingsResult;
	/**
	 * Not serialized, hence the lazy creation in the getters below.
	 */
	private transient List<TeamStandingsPredictionListener> teamStandingsPredictionListeners;
	private transient List<TeamStandingsResultListener> teamStandingsResultListeners;
	
	public Table(int id, String name, Type type, Level level) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.level = level;
		this.teams = new HashMap<Integer, Team>();
		this.matches = new HashMap<Integer, Match>();
	}
	
	public void addTeam(Team team) {
		teams.put(team.getId(), team);
	}
	
	/**
	 * The id arrives as text; Integer.valueOf throws NumberFormatException when it is not a
	 * number.
	 */
	public Team getTeam(String teamId) {
		return teams.get(Integer.valueOf(teamId));
	}
	
	/**
	 * Order matters here. setGroup makes calcScore usable, the listener registrations keep
	 * standings current, and the immediate rebuilds publish standings that include the new match.
	 */
	public void addMatch(Match match) {
		matches.put(match.id, match);
		match.setGroup(this);
		match.addPredictionListener(this);
		match.addResultListener(this);
		updateTeamStandings(TeamStanding.Type.PREDICTION);
		updateTeamStandings(TeamStanding.Type.RESULT);
	}
	
	public List<TeamStandingsPredictionListener> getTeamStandingsPredictionListeners() {
		if (teamStandingsPredictionListeners == null)
			teamStandingsPredictionListeners = new ArrayList<TeamStandingsPredictionListener>();
		return teamStandingsPredictionListeners;
	}
	
	public void addTeamStandingsPredictionListener(TeamStandingsPredictionListener teamStandingsPredictionListener) {
		getTeamStandingsPredictionListeners().add(teamStandingsPredictionListener);
	}
	
	public void removeTeamStandingsPredictionListener(TeamStandingsPredictionListener teamStandingsPredictionListener) {
		getTeamStandingsPredictionListeners().remove(teamStandingsPredictionListener);
	}
	
	public List<TeamStandingsResultListener> getTeamStandingsResultListeners() {
		if (teamStandingsResultListeners == null)
			teamStandingsResultListeners = new ArrayList<TeamStandingsResultListener>();
		return teamStandingsResultListeners;
	}
	
	public void addTeamStandingsResultListener(TeamStandingsResultListener teamStandingsResultListener) {
		getTeamStandingsResultListeners().add(teamStandingsResultListener);
	}
	
	public void removeTeamStandingsResultListener(TeamStandingsResultListener teamStandingsResultListener) {
		getTeamStandingsResultListeners().remove(teamStandingsResultListener);
	}
	
	public ArrayList<Match> getMatches() {
		return new ArrayList<Match>(matches.values());
	}

	@Override
	public void onPrediction(Match match, Result prediction) {
		updateTeamStandings(TeamStanding.Type.PREDICTION);
	}
	
	@Override
	public void onResult(Match match, Result result) {
		updateTeamStandings(TeamStanding.Type.RESULT);
	}

	/**
	 * Built on first request if no rebuild has happened yet.
	 */
	public ArrayList<TeamStanding> getTeamStandingsPrediction() {
		if (teamStandingsPrediction == null)
			updateTeamStandings(TeamStanding.Type.PREDICTION);
		return teamStandingsPrediction;
	}
	
	public ArrayList<TeamStanding> getTeamStandingsResult() {
		if (teamStandingsResult == null)
			updateTeamStandings(TeamStanding.Type.RESULT);
		return teamStandingsResult;
	}
	
	/**
	 * Seeds a zero standing for every registered team so teams without a valid match still appear,
	 * then adds each match whose chosen Result is valid. Teams found in a Result but not
	 * registered, such as resolved knockout teams, get a standing on first use. Each call builds a
	 * new list, sorts it and hands it to every listener of that kind.
	 */
	public void updateTeamStandings(TeamStanding.Type type) {
		HashMap<Integer, TeamStanding> teamStandings = new HashMap<Integer, TeamStanding>();
		for (Team team : teams.values()) {
			if (!teamStandings.containsKey(team.getId()))
				teamStandings.put(team.getId(), new TeamStanding(team, this, type));
		}
		for (Match match : matches.values()) {
			Result result = null;
			if (type == TeamStanding.Type.PREDICTION)
				result = match.prediction;
			else if (type == TeamStanding.Type.RESULT)
				result = match.result;
			if (result != null && result.isValid())
				addMatchToTeamStanding(result, teamStandings, type);
		}
		if (type == TeamStanding.Type.PREDICTION) {
			teamStandingsPrediction = new ArrayList<TeamStanding>(Arrays.asList(teamStandings.values().toArray(new TeamStanding[0])));
			Collections.sort(teamStandingsPrediction);
			for (TeamStandingsPredictionListener teamStandingsListener : getTeamStandingsPredictionListeners()) {
				teamStandingsListener.onPredictionStandings(this, teamStandingsPrediction);
			}
		} else if (type == TeamStanding.Type.RESULT) {
			teamStandingsResult = new ArrayList<TeamStanding>(Arrays.asList(teamStandings.values().toArray(new TeamStanding[0])));
			Collections.sort(teamStandingsResult);
			for (TeamStandingsResultListener teamStandingsListener : getTeamStandingsResultListeners()) {
				teamStandingsListener.onResultStandings(this, teamStandingsResult);
			}
		}
	}

	/**
	 * A win gives 3 points, a tie 1 each and a loss 0. Example: home 2, away 1 adds one game to
	 * both sides. Home gets 2 for, 1 against and 3 points; away gets 1 for, 2 against and no
	 * points.
	 */
	private void addMatchToTeamStanding(Result result, HashMap<Integer, TeamStanding> teamStandings, TeamStanding.Type type) {
		if (!teamStandings.containsKey(result.teamHome.getId()))
			teamStandings.put(result.teamHome.getId(), new TeamStanding(result.teamHome, this, type));
		if (!teamStandings.containsKey(result.teamAway.getId()))
			teamStandings.put(result.teamAway.getId(), new TeamStanding(result.teamAway, this, type));
		TeamStanding teamStandingHome = teamStandings.get(result.teamHome.getId());
		TeamStanding teamStandingAway = teamStandings.get(result.teamAway.getId());
		teamStandingHome.games++;
		teamStandingAway.games++;
		teamStandingHome.goalsFor += result.goalsHome;
		teamStandingHome.goalsAgainst += result.goalsAway;
		teamStandingAway.goalsFor += result.goalsAway;
		teamStandingAway.goalsAgainst += result.goalsHome;
		Result.Winner winner = result.getWinner();
		if (winner == Result.Winner.HOME) {
			teamStandingHome.points += 3;
		} else if (winner == Result.Winner.AWAY) {
			teamStandingAway.points += 3;
		} else if (winner == Result.Winner.TIE) {
			teamStandingHome.points += 1;
			teamStandingAway.points += 1;
		}
	}
	
	/**
	 * Orders tables by id.
	 */
	@Override
	public int compareTo(Table other) {
		return Double.compare(id, other.id);
	}
	
	public int getNumberOfMatches() {
		return matches.size();
	}
	
	/**
	 * Counts matches whose prediction has both goal counts entered.
	 */
	public int getNumberOfPredictions() {
		int result = 0;
		for (Match match : matches.values()) {
			if (match.prediction != null && match.prediction.isValid())
				result++;
		}
		return result;
	}

	/**
	 * Head-to-head tiebreak. Returns -1 when teamStanding1's team won their mutual match and 1
	 * when the other team did. Returns 0 for a tie or when no match between them is found. The
	 * winner is read from the chosen Result's own teams, which may be resolved teams rather than
	 * the match's TeamLink sides.
	 */
	public int compareTeamStandings(TeamStanding teamStanding1, TeamStanding teamStanding2, TeamStanding.Type type) {
		Match match = getMatchBetweenTeams(teamStanding1.team, teamStanding2.team, type);
		if (match != null) {
			Result.Winner winner = match.getWinner(type);
			if (winner == Result.Winner.HOME) {
				if (type == TeamStanding.Type.PREDICTION)
					return (match.prediction.teamHome.getId() == teamStanding1.team.getId()) ? -1 : 1;
				else
					return (match.result.teamHome.getId() == teamStanding1.team.getId()) ? -1 : 1;
			} else if (winner == Result.Winner.AWAY) {
				if (type == TeamStanding.Type.PREDICTION)
					return (match.prediction.teamAway.getId() == teamStanding1.team.getId()) ? -1 : 1;
				else
					return (match.result.teamAway.getId() == teamStanding1.team.getId()) ? -1 : 1;
			} else if (winner == Result.Winner.TIE) {
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the first match holding the two teams in either order, read from prediction or
	 * result as type says; with several such matches, the pick follows HashMap iteration order.
	 */
	private Match getMatchBetweenTeams(Team team1, Team team2, TeamStanding.Type type) {
		for (Match match : matches.values()) {
			if ((type == TeamStanding.Type.PREDICTION && 
					((match.prediction.teamHome.getId() == team1.getId() && match.prediction.teamAway.getId() == team2.getId()) ||
					(match.prediction.teamHome.getId() == team2.getId() && match.prediction.teamAway.getId() == team1.getId()))) ||
				(type == TeamStanding.Type.RESULT &&
						((match.result.teamHome.getId() == team1.getId() && match.result.teamAway.getId() == team2.getId()) ||
						(match.result.teamHome.getId() == team2.getId() && match.result.teamAway.getId() == team1.getId())))
				){
				return match;
			}
		}
		return null;
	}
	
	/**
	 * Result sides still holding a TeamLink are skipped, so only a concrete team matches by id.
	 */
	public Boolean hasTeamInResults(Team team) {
		for (Match match : matches.values()) {
			if (!(match.result.teamHome instanceof TeamLink) && team.getId() == match.result.teamHome.getId())
				return true;
			if (!(match.result.teamAway instanceof TeamLink) && team.getId() == match.result.teamAway.getId())
				return true;
		}
		return false;
	}
	
}
