package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Data of a push message that the R2D2 server sends after new database
 * actions were stored for a table that a device registered with
 * syncRegisterPush. All values are strings; isObjectDb is "true" or "false".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PushMessageData extends JsonObject {
	private String project = null;
	private String isObjectDb = null;
	private String table = null;
	private String user = null;

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getIsObjectDb() {
		return isObjectDb;
	}

	public void setIsObjectDb(String isObjectDb) {
		this.isObjectDb = isObjectDb;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
