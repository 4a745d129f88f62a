/*
 * Holds a whole tournament in memory: groups, teams and matches are indexed by id in hash maps.
 * Adding a team or match registers it by id and also attaches it to its group when that group
 * exists. Predictions and results are entered per match through the tournament, which marks them
 * new with two flags that only the setters clear. Match counts and prediction counts are summed
 * over groups, the score over all matches, and the deadline is taken from match 1's date. Leagues
 * are kept in a separate id map.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class Tournament implements Serializable {
	private static final long serialVersionUID = 6669521952117777017L; 
	public String name;
	/**
	 * Keyed by Table.id; addGroup replaces any earlier group that has the same id.
	 */
	private java.util.HashMap<Integer,Table> groups;
	private java.util.HashMap<Integer,Team> teams;
	private java.util.HashMap<Integer,Match> matches;
	private java.util.HashMap<Integer, League> leagues;
	private Boolean hasNewPredictions = false;
	private Boolean hasNewResults = false;
		
	public Tournament(String name) {
		this.name = name;
		groups = new java.util.HashMap<Integer, Table>();
		teams = new java.util.HashMap<Integer, Team>();
		matches = new java.util.HashMap<Integer, Match>();
		leagues = new java.util.HashMap<Integer, League>();
	}
	
	public void addGroup(Table group) {
		groups.put(group.id, group);
	}
	
	public Table getGroup(int groupId) {
		return groups.get(groupId);
	}
	
	/**
	 * Linear scan by name; a null name matches a group whose name is null, and with duplicate
	 * names the first hit in hash-map order wins.
	 */
	public Table getGroup(String groupName) {
		Iterator<Table> iterator = groups.values().iterator();
		while (iterator.hasNext()) {
			Table group = iterator.next();
			if (group.name == null ? groupName == null : group.name.equals(groupName)) {
				return group;
			}				
		}
		return null;
	}
	
	/**
	 * Copies the values and sorts the copy by Table's natural order, so callers may reorder the
	 * list without touching the map.
	 */
	public ArrayList<Table> getGroups() {
		ArrayList<Table> groupArray = new ArrayList<Table>(groups.values());		
		Collections.sort(groupArray);
		return groupArray;
	}
	
	/**
	 * The team is stored by id even if groupId names no group; it is then simply not attached to
	 * any group.
	 */
	public void addTeam(int groupId, Team team) {
		teams.put(team.getId(), team);
		Table group = getGroup(groupId);
		if (group != null) {
			group.addTeam(team);
		}				
	}

	public Team getTeam(int teamId) {
		return teams.get(teamId);
	}
	
	/**
	 * Same null-aware scan as getGroup(String), but over teams by ISO code; returns null when
	 * nothing matches.
	 */
	public Team getTeam(String iso) {
		Team team = null;
		for(Team value : teams.values()){
			if (value.getIso() == null ? iso == null : value.getIso().equals(iso)) {
				team = value;
				break; 
			}				
		}		
		return team;
	}
	
	/**
	 * A match under an unknown groupId is still found by getMatch and getMatches(), but it belongs
	 * to no group, so group-based totals and selectors skip it.
	 */
	public void addMatch(int groupId, Match match) {
		matches.put(match.id, match);
		Table group = getGroup(groupId);
		if (group != null) {
			group.addMatch(match);
		}
		
	}
	
	public ArrayList<Match> getMatches() {						
		ArrayList<Match> matchList = new ArrayList<Match>(matches.values());				
		return matchList;
	}

	/**
	 * Returns null, not an empty list, when the group id is unknown.
	 */
	public ArrayList<Match> getMatches(int groupId) {						
		Table group = getGroup(groupId);
		return group != null ? group.getMatches() : null;
	}
	
	/**
	 * Collects the matches of every group that passes both filters: groupId -1 accepts any group
	 * and a null type accepts any type. For example, groupId -1 with a null type returns every
	 * grouped match, and a null selector returns an empty list.
	 */
	public ArrayList<Match> getMatches(MatchSelector selector) {
		ArrayList<Match> matchArray = new ArrayList<Match>();
		if (selector != null) {
			for(Table group : groups.values()){
				if ((selector.groupId == group.id || selector.groupId == -1) 
						&& (selector.type == null || selector.type == group.type)) {
					matchArray.addAll(group.getMatches());
				}	
			}
		}		
		return matchArray;
	}

	public Match getMatch(int matchId) {
		return matches.get(matchId);
	}
	
	/**
	 * Unknown match ids are ignored and leave the flag unchanged.
	 */
	public void addPrediction(int matchId, Result result) {
		Match match= getMatch(matchId);
		if (match != null) {
			match.addPrediction(result);
			this.hasNewPredictions = true;
		}			
	}
	
	public void addResult(int matchId, Result result) {
		Match match= getMatch(matchId);
		if (match != null) {
			match.addResult(result);
			this.hasNewResults = true;
		}				
	}
	
	/**
	 * Unlike removePrediction(int), this leaves hasNewPredictions as it was.
	 */
	public void removePredictions() {		
		for(Match match : matches.values()) {			
			match.removePrediction();
		}		
	}
	
	public void removePrediction(int matchId) {
		Match match= getMatch(matchId);
		if (match != null) {
			match.removePrediction();
			this.hasNewPredictions = true;
		}			
	}
	
	/**
	 * Unlike removeResult(int), this leaves hasNewResults as it was.
	 */
	public void removeResults() {		
		for(Match match : matches.values()) {			
			match.removeResult();
		}		
	}
	
	public void removeResult(int matchId) {
		Match match= getMatch(matchId);
		if (match != null) {
			match.removeResult();
			this.hasNewResults = true;
		}				
	}

	/**
	 * Sums per group, so a match attached to no group is not counted even though it sits in the
	 * matches map.
	 */
	public int getNumberOfMatches() {
		int matches = 0;
		for(Table table : groups.values()) {
			matches += table.getNumberOfMatches();
		}	
		return matches;
	}
	
	public int getNumberOfPredictions() {
		int predictions = 0;
		for(Table table : groups.values()) {
			predictions += table.getNumberOfPredictions();
		}
		return predictions;
	}
	
	/**
	 * Returns the deadline DateTime
	 */
	public DateTime getDeadlineDate() {
		DateTimeFormatter formatter =  DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID("America/Sao_Paulo"));
		
		// The deadline is the kick-off of match 1, parsed from its date string with the pattern
		// above in the America/Sao_Paulo zone; without a match 1 a fixed fallback time is parsed
		// instead.
		Match firstMatch = this.getMatch(1);
		return firstMatch != null ? 
				formatter.parseDateTime(firstMatch.date) 
				: 
				formatter.parseDateTime("2014-06-12 17:00:00");
	}

	/**
	 * Check if deadline has passed
	 */
	public Boolean isPastDeadline() {
		// The deadline is recomputed on every call, so it follows any change to match 1's date.
		return DateTime.now().isAfter(this.getDeadlineDate());
	}	
	
	/**
	 * Returns the time left until the deadline
	 */
	public String getDeadline() {
		
		DateTime dateNow = new DateTime();
		DateTime dateStart = this.getDeadlineDate();
		// Years, months and weeks are counted as days, so days can go above 30. Days through seconds
		// are printed: 1 day 2 h 3 min 4 s prints "01d 02h 03m 04s ".
		Period period = new Period(dateNow, dateStart, PeriodType.dayTime());
		PeriodFormatter HHMMSSFormater = new PeriodFormatterBuilder()
		  .printZeroAlways()
		  .minimumPrintedDigits(2)		  
		  .appendDays()
		  .appendSeparator("d ")
		  .appendHours()
		  .appendSeparator("h ")
		  .appendMinutes()
		  .appendSeparator("m ")
		  .appendSeconds()
		  .appendSuffix("s ")
		  .toFormatter();
		
		return HHMMSSFormater.print(period);
		
	}
	
	/**
	 * Returns the time left until the given date
	 */
	public String getDeadline(DateTime date) {
		
		// Same as getDeadline() but for any date, and only days, hours and minutes are printed: 1
		// day 2 h 3 min 4 s prints "01d 02h 03m ".
		DateTime dateNow = new DateTime();
		DateTime dateStart = date;
		Period period = new Period(dateNow, dateStart, PeriodType.dayTime());
		PeriodFormatter HHMMSSFormater = new PeriodFormatterBuilder()
		  .printZeroAlways()
		  .minimumPrintedDigits(2)		  
		  .appendDays()
		  .appendSeparator("d ")
		  .appendHours()
		  .appendSeparator("h ")
		  .appendMinutes()
		  .appendSuffix("m ")		  
		  .toFormatter();
		
		return HHMMSSFormater.print(period);
		
	}
	
	public int getScore() {
		int totalScore = 0;
		// Adds Score.scoreTotal from getScore(match) over all matches, grouped or not; the sort
		// does not change the sum.
		ArrayList<Match> list = new ArrayList<Match>(matches.values());
		Collections.sort(list);
		for(Match match : list) {		
			Score score = getScore(match);			
			totalScore += score.scoreTotal;
		}	
		return totalScore;
	}
	
	/**
	 * Starts from Match.calcScore. When both prediction and result are valid, each predicted team,
	 * home and away counted separately, earns hasCorrectTeam if it appears in the results of a
	 * group at this match's group level.
	 */
	public Score getScore(Match match) {
		Score score = match.calcScore();
		if (match.prediction.isValid() && match.result.isValid()) {
			if (groupsHaveTeamInResults(match.prediction.teamHome, match.getGroup().level)) {
				score.hasCorrectTeam(match.getGroup().level);
			}
			if (groupsHaveTeamInResults(match.prediction.teamAway, match.getGroup().level)) {
				score.hasCorrectTeam(match.getGroup().level);
			}
		}
		return score;
	}
	
	public Boolean groupsHaveTeamInResults(Team team, Table.Level level) {
		Boolean haveTeamInResults = false;
		for(Table table : groups.values()) {
			// FINAL and BRONZEFINAL count as one level, so a team predicted for the final still
			// scores if it actually played the bronze final, and the reverse.
			if ((table.level == level 
					|| (level == Table.Level.BRONZEFINAL && table.level == Table.Level.FINAL) || (level == Table.Level.FINAL && table.level == Table.Level.BRONZEFINAL))
					&& table.hasTeamInResults(team)) {
				haveTeamInResults = true;
				break;
			}
		}
		
		return haveTeamInResults;
	}
	
	
	/**
	 * Walks the matches in Match's natural order and returns the first whose date is after now, or
	 * null once every match has started.
	 */
	public Match getNextMatch() {
		ArrayList<Match> list = new ArrayList<Match>(matches.values());
		Collections.sort(list);
		for(Match match : list) {
			if (match.getDate().isAfterNow())
				return match;
		}		
		return null;
	}
	
	public void addLeague(League league) {
		leagues.put(league.id, league);
	}

	public void removeLeague(int id) {
		leagues.remove(id);
	}
	
	public ArrayList<League> getLeagues() {
		return new ArrayList<League>(leagues.values());		
	}
	
	/**
	 * Swaps in a new empty map rather than clearing the old one.
	 */
	public void removeLeagues() {
		leagues = new HashMap<Integer, League>();
		
	}

	/**
	 * Getters and same-name setters for the change flags; the setters are the only way to clear
	 * them.
	 */
	public Boolean hasNewPredictions() {
		return hasNewPredictions;
	}
	
	public Boolean hasNewResults() {
		return hasNewResults;
	}

	public void hasNewPredictions(Boolean hasNewPredictions) {
		this.hasNewPredictions = hasNewPredictions;
	}
	
	public void hasNewResults(Boolean hasNewResults) {
		this.hasNewResults = hasNewResults;
	}
	
	/**
	 * Recomputes both prediction and result standings for every group, visiting the groups in
	 * Table's natural order.
	 */
	public void updateTeamStandings() {
		ArrayList<Table> groupArray = new ArrayList<Table>(groups.values());		
		Collections.sort(groupArray);				
		for(Table group : groupArray) {				
			group.updateTeamStandings(TeamStanding.Type.PREDICTION);
			group.updateTeamStandings(TeamStanding.Type.RESULT);
		}
	}	

}
