/*
 * Stands in for a team by table position. Until setTeam supplies a concrete team, it is named
 * "<table name> - <position>" with iso "unk"; afterwards it reports that team's name and iso.
 * Match uses getTable and the 1-based getPosition to pull the team from that table's standings.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class TeamLink extends Team implements Serializable {
	private static final long serialVersionUID = 9007456149549383364L;

	public int id;
	private Table table;
	private int position;
	private Team team;
	
	public TeamLink(int id, Table table, int position) {
		super(id, table.name + " - " + position, "unk");
		this.id = id;
		this.table = table;
		this.position = position;
	}
	
	public void setTeam(Team team) {
		this.team = team;
	}
	
	@Override
	public String getName() {
		return (team != null) ? team.getName() : super.getName();
	}
	
	@Override
	public String getIso() {
		return (team != null) ? team.getIso() : super.getIso();
	}
	
	public Table getTable() {
		return table;
	}
	
	public int getLinkId() { 
		return id; 
	}
	
	public int getPosition() {
		return position;
	}
}
