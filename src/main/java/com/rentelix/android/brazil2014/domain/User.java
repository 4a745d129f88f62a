/*
 * Serializable account record with public fields; the constructor sets every field except
 * language, which keeps its default "GB" unless assigned afterwards.
 */
package com.rentelix.android.brazil2014.domain;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = -6772957446261200984L;
	public int id;
	public String email;
	public String name;
	public String modifiedDate;
	public String uid;
	public Boolean isAdmin = false;
	public String language = "GB";
	
	public User(int id, String email, String name, String modifiedDate, String uid, Boolean isAdmin) {
		this.id = id;
		this.email = email;
		this.name = name;
		this.modifiedDate = modifiedDate;
		this.uid = uid;
		this.isAdmin = isAdmin;
	}	
}
