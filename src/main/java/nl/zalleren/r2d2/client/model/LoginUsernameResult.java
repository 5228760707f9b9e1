package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Result of a login with an email address or user name: the user ID, the
 * email address of the account and the authentication token.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LoginUsernameResult extends JsonObject {
	private String user = null;
	private String email = null;
	private String token = null;

	public LoginUsernameResult() {
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
