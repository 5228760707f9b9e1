/*
 * Holds one aggregated activity record from the GOAL API as a plain Jackson bean: Jackson fills
 * each field through its capitalised JSON key and the matching setter, and callers read the values
 * back through the getters. Nothing is validated or converted on the way.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Activity aggregated over a period, as read from /User/AggregatedActivities. Times are kept as
 * the text received, and unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALAggregatedActivity extends JsonObject {
	@JsonProperty("Type")
	private String type;
	@JsonProperty("AggregationType")
	private String aggregationType;
	@JsonProperty("LocalStartDateTime")
	private String localStartDateTime;
	@JsonProperty("LocalEndDateTime")
	private String localEndDateTime;
	/**
	 * Primitive, so a response without "Value" leaves 0 here rather than null.
	 */
	@JsonProperty("Value")
	private double value;
	/**
	 * Also primitive: an absent "Count" leaves 0.
	 */
	@JsonProperty("Count")
	private int count;

	/**
	 * Jackson needs this no-argument constructor to create the object before it sets the fields.
	 */
	public GOALAggregatedActivity() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(String aggregationType) {
		this.aggregationType = aggregationType;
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

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
