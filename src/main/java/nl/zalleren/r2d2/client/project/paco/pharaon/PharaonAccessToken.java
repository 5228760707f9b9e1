/*
 * Jackson bean for a token response. @JsonProperty maps snake_case JSON keys such as access_token
 * onto camelCase fields. The class only carries values and does no token handling itself.
 */
package nl.zalleren.r2d2.client.project.paco.pharaon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth 2.0 token response of the Pharaon platform. The expiry is in seconds. Unknown fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PharaonAccessToken {
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("token_type")
	private String tokenType;
	/**
	 * An int count of seconds from when the token was issued. The class stores no issue time, so
	 * it cannot tell by itself whether the token has expired.
	 */
	@JsonProperty("expires_in")
	private int expiresIn;
	@JsonProperty("refresh_token")
	private String refreshToken;
	@JsonProperty("scope")
	private String scope;

	public PharaonAccessToken() {
	}

	/**
	 * Returns the raw token string as read from JSON; it is null if the response had no
	 * access_token key.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
