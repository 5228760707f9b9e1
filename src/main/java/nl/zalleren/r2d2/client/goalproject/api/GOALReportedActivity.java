/*
 * Read-side model of a reported activity. The GOAL fields are kept as raw strings and a count, and
 * only the two to*Object methods turn the local start and end into Joda DateTime values. Unknown
 * JSON properties are skipped.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALReportedActivity extends JsonObject {
	@JsonProperty("Type")
	private String type;
	/**
	 * Local times must carry an offset, because the ZZ pattern below parses them that way; the
	 * normalized times are only stored as text.
	 */
	@JsonProperty("LocalStartDateTime")
	private String localStartDateTime;
	@JsonProperty("LocalEndDateTime")
	private String localEndDateTime;
	@JsonProperty("NormalizedStartDateTime")
	private String normalizedStartDateTime;
	@JsonProperty("NormalizedEndDateTime")
	private String normalizedEndDateTime;
	@JsonProperty("Count")
	private int count;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLocalStartDateTime() {
		return localStartDateTime;
	}

	public void setLocalStartDateTime(String localStartDateTime) {
		this.localStartDateTime = localStartDateTime;
	}

	public String getLocalEndDateTime() {
		return localEndDateTime;
	}

	public void setLocalEndDateTime(String localEndDateTime) {
		this.localEndDateTime = localEndDateTime;
	}

	public String getNormalizedStartDateTime() {
		return normalizedStartDateTime;
	}

	public void setNormalizedStartDateTime(String normalizedStartDateTime) {
		this.normalizedStartDateTime = normalizedStartDateTime;
	}

	public String getNormalizedEndDateTime() {
		return normalizedEndDateTime;
	}

	public void setNormalizedEndDateTime(String normalizedEndDateTime) {
		this.normalizedEndDateTime = normalizedEndDateTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * withOffsetParsed keeps the offset found in the text instead of shifting the time to the
	 * default zone, so "2021-06-01T08:00:00+02:00" gives 08:00 at +02:00. Text without an offset,
	 * or a null field, fails to parse.
	 */
	public DateTime toLocalStartDateTimeObject() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ")
				.withOffsetParsed().parseDateTime(localStartDateTime);
	}

	public DateTime toLocalEndDateTimeObject() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ")
				.withOffsetParsed().parseDateTime(localEndDateTime);
	}
}
