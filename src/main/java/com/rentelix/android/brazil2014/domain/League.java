/*
 * A serializable league record with public id, name, leavable flag, password and member count,
 * plus a list of user standings kept in the order addUserStanding receives them; compareTo orders
 * leagues by id.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class League implements Serializable, Comparable<League> {
	private static final long serialVersionUID = 4219133729395263309L;
	
	public int id;
	/**
	 * The constructor always overwrites this 0.
	 */
	public int members = 0;
	public String name;
	public boolean leavable;
	public String password;
	private ArrayList<UserStanding> userStandings;
	
	public League(int id, String name, boolean leavable, String password, int members) {
		this.id = id;
		this.name = name;
		this.leavable = leavable;
		this.password = password;
		this.members = members;
		userStandings = new ArrayList<UserStanding>();
	}
	
	public void addUserStanding(UserStanding us) {
		userStandings.add(us);
	}
	
	/**
	 * Returns the list itself, so a caller that changes it changes this league's standings.
	 */
	public ArrayList<UserStanding> getUserStandings() {
		return userStandings;
	}
	
	@Override
	public int compareTo(League another) {
        // Sorts by ascending id. Ints widen to double exactly, so this gives the same order as
        // Integer.compare.
        //ascending order
        return Double.compare(this.id, another.id);
	}
}
