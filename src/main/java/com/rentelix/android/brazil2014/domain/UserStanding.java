/*
 * Pairs a user with a league position and score, with a natural order that the leaderboard uses
 * when it sorts.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class UserStanding implements Comparable<UserStanding>, Serializable {
	private static final long serialVersionUID = 5812980440222183466L;
	public User user;	
	public int score;
	public int position;
	
	public UserStanding(User user, int position, int score) {
		this.user = user;
		this.position = position;
		this.score = score;
	}

	/**
	 * Ascending position first; equal positions fall back to the user's name, so user.name must
	 * not be null.
	 */
	@Override
	public int compareTo(UserStanding userStanding) {
		int i = Double.compare(this.position, userStanding.position);
        if (i == 0)
            i = this.user.name.compareTo(userStanding.user.name);
        return i;
	}
	
}
