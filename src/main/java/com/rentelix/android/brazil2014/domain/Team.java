package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

/**
 * A national team, known by its id, its English name and its ISO code (e.g. "BRA").
 */
public class Team implements Serializable {
	private static final long serialVersionUID = 2290538412309264511L;

	private int id;
	private String name;
	private String iso;

	public Team(int id, String name, String iso) {
		this.id = id;
		this.name = name;
		this.iso = iso;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIso() {
		return iso;
	}
}
