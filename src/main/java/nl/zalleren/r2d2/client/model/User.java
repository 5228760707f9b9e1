package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import eu.woolplatform.utils.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Profile of a user on the R2D2 server. Properties that this class does not
 * know are kept, so that an update sends the complete profile back to the
 * server.
 */
public class User extends JsonObject {
	private String userid = null;
	private String email = null;
	private String firstName = null;
	private String lastName = null;
	private Gender gender = null;
	private String timeZone = null;
	private Map<String,Object> otherProperties = new LinkedHashMap<>();

	public User() {
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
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

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * Returns the time zone of the user as a Joda (IANA) time zone ID, or null.
	 *
	 * @return the time zone or null
	 */
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@JsonAnyGetter
	public Map<String,Object> getOtherProperties() {
		return otherProperties;
	}

	@JsonAnySetter
	public void setOtherProperty(String name, Object value) {
		otherProperties.put(name, value);
	}

	/**
	 * Copies all properties of the specified user into this user.
	 *
	 * @param other the other user
	 */
	public void copyFrom(User other) {
		userid = other.userid;
		email = other.email;
		firstName = other.firstName;
		lastName = other.lastName;
		gender = other.gender;
		timeZone = other.timeZone;
		otherProperties = new LinkedHashMap<>(other.otherProperties);
	}

	/**
	 * Returns whether all properties of this user equal the properties of the
	 * specified user.
	 *
	 * @param other the other user
	 * @return true if the values are equal, false otherwise
	 */
	public boolean equalValues(User other) {
		if (other == null)
			return false;
		return Objects.equals(userid, other.userid) &&
				Objects.equals(email, other.email) &&
				Objects.equals(firstName, other.firstName) &&
				Objects.equals(lastName, other.lastName) &&
				gender == other.gender &&
				Objects.equals(timeZone, other.timeZone) &&
				Objects.equals(otherProperties, other.otherProperties);
	}

	/**
	 * Returns the real name of the user: the first name and last name that
	 * are set, separated by a space. If neither is set, this method returns
	 * null.
	 *
	 * @return the real name or null
	 */
	public String toRealName() {
		StringBuilder result = new StringBuilder();
		if (firstName != null && !firstName.isEmpty())
			result.append(firstName);
		if (lastName != null && !lastName.isEmpty()) {
			if (result.length() > 0)
				result.append(" ");
			result.append(lastName);
		}
		return result.length() == 0 ? null : result.toString();
	}

	/**
	 * Returns whether the specified email address belongs to a demo account:
	 * "demopatient" followed by digits at example.com, as LoginFragment turns a
	 * typed demo patient name into, for example demopatient1@example.com.
	 *
	 * @param email the email address (can be null)
	 * @return true if the email address belongs to a demo account
	 */
	public static boolean isDemoUser(String email) {
		return email != null && email.matches("demopatient[0-9]+@example\\.com");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		return equalValues((User)obj);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userid, email, firstName, lastName, gender,
				timeZone, otherProperties);
	}
}
