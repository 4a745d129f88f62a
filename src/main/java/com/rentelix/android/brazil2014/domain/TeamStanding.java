/*
 * Tallies one team's games, goals and points in one table, for either predictions or results.
 * compareTo sorts best first: more points, then better goal difference, then more goals scored,
 * then the table's head-to-head check for this type, then team name alphabetically. Example: two
 * teams on 6 points with goal differences +3 and +1 sort the +3 team first.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class TeamStanding implements Comparable<TeamStanding>, Serializable {
	private static final long serialVersionUID = 7578329387049914269L;

	public static enum Type { PREDICTION, RESULT }
	public Team team;
	public Table table;
	public int points;
	public int goalsFor;
	public int goalsAgainst;
	public int games;
	public Type type = Type.PREDICTION;
	
	public TeamStanding(Team team, Table table, Type type) {
		this.team = team;
		this.table = table;
		this.type = type;
	}

	@Override
	public int compareTo(TeamStanding other) {
		int result = Double.compare(other.points, points);
		if (result == 0)
		{
			result = Double.compare(other.goalsFor - other.goalsAgainst, goalsFor - goalsAgainst);
			if (result == 0)
			{
				result = Double.compare(other.goalsFor, goalsFor);
				if (result == 0)
				{
					result = table.compareTeamStandings(this, other, type);
					if (result == 0)
						result = team.getName().compareTo(other.team.getName());
				}
			}
		}
		return result;
	}

}
