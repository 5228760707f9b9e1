package nl.zalleren.r2d2.client.model.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import nl.zalleren.r2d2.client.model.Project;

/**
 * Project as kept in the app state of version 3. Only read when an old app
 * state is converted.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProjectV1 extends JsonObject {
	private String code = null;
	private String name = null;
	private String syncUser = null;
	private String syncGroup = null;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	/**
	 * Converts this project to the current Project.
	 *
	 * @return the project
	 */
	public Project toProject() {
		Project result = new Project();
		result.setCode(code);
		result.setSyncUser(syncUser);
		result.setSyncGroup(syncGroup);
		return result;
	}
}
