/*
 * Carries the code and message of a GOAL API error response; Jackson fills both from the keys
 * "Code" and "Message", and either stays null when the body lacks it.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Error body of the GOAL API. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALError extends JsonObject {
	@JsonProperty("Code")
	private String code;
	@JsonProperty("Message")
	private String message;

	public GOALError() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
