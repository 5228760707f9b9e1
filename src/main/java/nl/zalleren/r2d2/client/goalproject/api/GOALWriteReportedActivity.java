/*
 * Base for activities written to GOAL through userReportActivityMetadata; subclasses fix the Type.
 * Start and end are held as Joda DateTime objects, which Jackson ignores. The JSON
 * LocalStartDateTime and LocalEndDateTime values go through the *Json getter and setter pair,
 * which format and parse with a pattern that includes the offset.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALWriteReportedActivity extends JsonObject {
	/**
	 * ZZ writes the offset with a colon, so a start at 08:00 in +02:00 is sent as
	 * "2021-06-01T08:00:00+02:00".
	 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";
	@JsonProperty("Type")
	private String type;
	@JsonProperty("LocalStartDateTime")
	private String localStartDateTimeJson;
	@JsonIgnore
	private DateTime localStartDateTime;
	@JsonProperty("LocalEndDateTime")
	private String localEndDateTimeJson;
	@JsonIgnore
	private DateTime localEndDateTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Formats the DateTime instead of reading the string field, so the start must be set before
	 * serializing.
	 */
	public String getLocalStartDateTimeJson() {
		return localStartDateTime.toString(DATETIME_FORMAT);
	}

	public void setLocalStartDateTimeJson(String json) throws ParseException {
		localStartDateTime = DateTimeFormat.forPattern(DATETIME_FORMAT)
				.parseDateTime(json);
	}

	public String getLocalEndDateTimeJson() {
		return localEndDateTime.toString(DATETIME_FORMAT);
	}

	public void setLocalEndDateTimeJson(String json) {
		localEndDateTime = DateTimeFormat.forPattern(DATETIME_FORMAT)
				.parseDateTime(json);
	}

	public DateTime getLocalStartDateTime() {
		return localStartDateTime;
	}

	public void setLocalStartDateTime(DateTime localStartDateTime) {
		this.localStartDateTime = localStartDateTime;
	}

	public DateTime getLocalEndDateTime() {
		return localEndDateTime;
	}

	public void setLocalEndDateTime(DateTime localEndDateTime) {
		this.localEndDateTime = localEndDateTime;
	}
}
