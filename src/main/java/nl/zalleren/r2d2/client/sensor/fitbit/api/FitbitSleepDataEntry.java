/*
 * One stage interval of a sleep log. It begins at dateTime, lasts the given number of seconds and
 * is in the stage named by level. For example, a start of 23:30:00 with 600 seconds ends at
 * 23:40:00.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

import org.joda.time.LocalDateTime;

/**
 * Interval of one sleep stage in a Fitbit sleep log (levels.data[]), for example
 * {"dateTime": "2024-01-01T23:30:00.000", "level": "light", "seconds": 600}.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitSleepDataEntry {
	/**
	 * Local wall-clock time with no zone, converted by the annotated serializer pair.
	 */
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	private LocalDateTime dateTime;
	private String level;
	/**
	 * The interval length in seconds; it is 0 if the key is absent.
	 */
	private int seconds;

	public FitbitSleepDataEntry() {
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}
