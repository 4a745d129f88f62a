/*
 * Pairs a table id with a table type; the -1 and null defaults are replaced by the only
 * constructor.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class MatchSelector implements Serializable {
	private static final long serialVersionUID = 7332468274116932694L;

	public int groupId = -1;
	public Table.Type type = null;
	
	public MatchSelector(int groupId, Table.Type type) {
		this.groupId = groupId;
		this.type = type;
	}
	
}
