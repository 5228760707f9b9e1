/*
 * Jackson maps the snake_case keys of the token response to camelCase fields. Because the names
 * sit on the fields, writing the object back out uses the same snake_case keys.
 */
package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

/**
 * OAuth 2.0 token response of the Nokia (Withings) API. The expiry is in seconds. Unknown fields
 * are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NokiaAccessToken extends JsonObject {
	/**
	 * The explicit name renames the whole property, so getAccessToken and setAccessToken bind to
	 * "access_token" and not to "accessToken".
	 */
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("refresh_token")
	private String refreshToken;
	/**
	 * Seconds from the response; for example, 3600 means the token lapses one hour after it was
	 * issued. It is 0 if the key is absent.
	 */
	@JsonProperty("expires_in")
	private int expiresIn;
	@JsonProperty("scope")
	private String scope;
	/**
	 * The JSON key is the single lower-case word "userid". It is kept as a String whatever JSON
	 * type it arrives in.
	 */
	@JsonProperty("userid")
	private String userId;
	@JsonProperty("token_type")
	private String tokenType;

	public NokiaAccessToken() {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
}
