/*
 * Jackson bean for a user account in JSON. @JsonProperty maps first_name and last_name onto
 * camelCase fields, while the other keys keep their own names.
 */
package nl.zalleren.r2d2.client.project.paco.pharaon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * User account of the Pharaon platform. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PharaonUser {
	@JsonProperty("id")
	private String id;
	@JsonProperty("username")
	private String username;
	@JsonProperty("email")
	private String email;
	@JsonProperty("first_name")
	private String firstName;
	@JsonProperty("last_name")
	private String lastName;

	/**
	 * No-argument constructor that Jackson needs to create the object before filling it. Any field
	 * missing from the JSON stays null, and extra keys are skipped.
	 */
	public PharaonUser() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
