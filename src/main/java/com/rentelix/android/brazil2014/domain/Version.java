/*
 * Holds one version's number, comment and critical flag; isSameVersion compares the stored number
 * with the client's number by exact double equality.
 */
package com.rentelix.android.brazil2014.domain;

public class Version {
	private double version;
	private String comment;
	private String dateStamp;
	private boolean isCritical;
	
	public Version(double version, String comment, String dateStamp, boolean isCritical) {
		this.version = version;
		this.comment = comment;
		this.dateStamp = dateStamp;
		this.isCritical = isCritical;
	}

	public boolean alertCritical() {		
		return isCritical;
	}
	
	public boolean isSameVersion(double clientVersion) {		
		return (version == clientVersion);
	}
	
	public String getComment() {
		return comment;
	}
	
}
