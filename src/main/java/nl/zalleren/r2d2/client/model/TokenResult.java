package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Result of a login or signup: the user ID and the authentication token
 * that is sent in the X-Auth-Token header of later requests.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TokenResult extends JsonObject {
	private String user = null;
	private String token = null;

	public TokenResult() {
	}

	public TokenResult(String user, String token) {
		this.user = user;
		this.token = token;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
