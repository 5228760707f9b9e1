package nl.zalleren.r2d2.client.goalproject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Details of the link between the user and a GOAL project account. They are stored as the sensor
 * specs of the GOAL_PROJECT linked sensor and mapped with DatabaseObjectMapper. Any field may be
 * null.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALProjectLink extends AbstractDatabaseObject {
	@DatabaseField(DatabaseType.STRING)
	private String goalUserId;
	@DatabaseField(DatabaseType.STRING)
	private String email;
	@DatabaseField(DatabaseType.STRING)
	private String firstname;
	@DatabaseField(DatabaseType.STRING)
	private String lastname;

	public GOALProjectLink() {
	}

	public String getGoalUserId() {
		return goalUserId;
	}

	public void setGoalUserId(String goalUserId) {
		this.goalUserId = goalUserId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
}
