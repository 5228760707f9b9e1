/*
 * Jackson binds four text fields of the profile by name, and leaves any absent field null.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * User profile of the Fitbit Web API ("user" object). Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitUserProfile {
	/**
	 * Compared as plain text, with no format checked.
	 */
	private String encodedId;
	private String fullName;
	private String displayName;
	/**
	 * Stored as the text received; no time zone object is built from it here.
	 */
	private String timezone;

	public FitbitUserProfile() {
	}

	public String getEncodedId() {
		return encodedId;
	}

	public void setEncodedId(String encodedId) {
		this.encodedId = encodedId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
}
