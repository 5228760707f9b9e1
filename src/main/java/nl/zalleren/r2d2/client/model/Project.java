/*
 * Holds three strings (a code, a sync user and a sync group) as a bean extending JsonObject, with
 * a getter and setter for each and no checks.
 */
package nl.zalleren.r2d2.client.model;

import eu.woolplatform.utils.json.JsonObject;

public class Project extends JsonObject {

	private String code;

	private String syncUser;

	/**
	 * Only syncGroup is set to null explicitly; the other fields start as null by default anyway.
	 */
	private String syncGroup = null;

	public Project() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSyncUser() {
		return syncUser;
	}

	public void setSyncUser(String syncUser) {
		this.syncUser = syncUser;
	}

	public String getSyncGroup() {
		return syncGroup;
	}

	public void setSyncGroup(String syncGroup) {
		this.syncGroup = syncGroup;
	}
	
}
