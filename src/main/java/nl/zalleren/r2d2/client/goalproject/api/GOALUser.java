/*
 * Holds the account details of one GOAL user, read by Jackson from keys such as "UserId" and
 * "DateOfBirth"; each field stays null if the response omits it. It has the same fields as
 * GOALProfile plus gender and date of birth.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Response of /User/Details. Unknown fields are ignored; dates are kept as the text received.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALUser extends JsonObject {
	@JsonProperty("UserId")
	private String userId;
	@JsonProperty("Email")
	private String email;
	@JsonProperty("FirstName")
	private String firstName;
	@JsonProperty("LastName")
	private String lastName;
	/**
	 * Kept as the received text with no enum, so any value the API sends is accepted.
	 */
	@JsonProperty("Gender")
	private String gender;
	/**
	 * Not parsed, so a caller that needs a date must parse it and handle a malformed value itself.
	 */
	@JsonProperty("DateOfBirth")
	private String dateOfBirth;

	public GOALUser() {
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

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
}
