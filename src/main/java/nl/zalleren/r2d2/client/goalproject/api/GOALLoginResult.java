/*
 * Holds the session ID and user ID that a GOAL login returns, filled by Jackson from the keys
 * "SessionId" and "UserId"; a key absent from the response leaves its field null.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Response of /Session/CreateUserLogin and /Session/CompleteThirdPartyLogin. Unknown fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALLoginResult extends JsonObject {
	@JsonProperty("SessionId")
	private String sessionId;
	@JsonProperty("UserId")
	private String userId;

	/**
	 * Used by Jackson to create the object before filling it.
	 */
	public GOALLoginResult() {
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
