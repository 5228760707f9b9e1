/*
 * Holds one user entry of a GOAL user list. Jackson maps the capitalised keys, such as
 * "FirstName", onto the camel-case fields and leaves a field null when its key is absent. Unlike
 * GOALUser, it carries no gender or date of birth.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

/**
 * User profile as listed by /User/List. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALProfile extends JsonObject {
	@JsonProperty("UserId")
	private String userId;
	@JsonProperty("Email")
	private String email;
	@JsonProperty("FirstName")
	private String firstName;
	@JsonProperty("LastName")
	private String lastName;

	/**
	 * Jackson calls this constructor before it sets the fields.
	 */
	public GOALProfile() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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
