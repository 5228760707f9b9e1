/*
 * Jackson binds a Fitbit sleep log to this bean, matching top-level keys to fields by name and
 * skipping unknown keys. The date and date-time fields pass through the annotated serializer and
 * deserializer classes instead of Jackson's own handling. The nested Levels object holds two
 * parts: the stage intervals as a list of FitbitSleepDataEntry, and the per-stage totals as
 * FitbitSleepDataSummary values keyed by stage name. Numeric fields absent from the JSON keep
 * their Java default of 0.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;
import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Sleep log of the Fitbit Web API, for example:
 *
 * <pre>
 * {
 *   "logId": 123, "dateOfSleep": "2024-01-02",
 *   "startTime": "2024-01-01T23:30:00.000", "endTime": "2024-01-02T07:00:00.000",
 *   "duration": 27000000, "efficiency": 92, "isMainSleep": true, "type": "stages",
 *   "minutesAsleep": 410, "minutesAwake": 40,
 *   "levels": {
 *     "data": [{"dateTime": "2024-01-01T23:30:00.000", "level": "light", "seconds": 600}, ...],
 *     "summary": {"deep": {"count": 3, "minutes": 80, "thirtyDayAvgMinutes": 75}, ...}
 *   }
 * }
 * </pre>
 *
 * The duration is in milliseconds. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitSleepData {
	/**
	 * Kept as a long, so identifiers beyond the int range still bind.
	 */
	private long logId;
	/**
	 * A Joda LocalDate has no time of day or zone; the serializer pair converts between it and the
	 * JSON text.
	 */
	@JsonSerialize(using=SqlDateSerializer.class)
	@JsonDeserialize(using=SqlDateDeserializer.class)
	private LocalDate dateOfSleep;
	/**
	 * LocalDateTime carries no zone or offset, so startTime and endTime are wall-clock times as
	 * sent.
	 */
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	private LocalDateTime startTime;
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	private LocalDateTime endTime;
	/**
	 * Milliseconds: in the class example, 27000000 / 60000 = 450 minutes, which equals
	 * minutesAsleep 410 plus minutesAwake 40.
	 */
	private long duration;
	private int efficiency;
	/**
	 * The same JSON name sits on the field, getter and setter so all three form one property.
	 * Without it, renaming the getter to the usual isMainSleep() form would make Jackson see a
	 * separate property "mainSleep".
	 */
	@JsonProperty("isMainSleep")
	private boolean isMainSleep;
	private String type;
	private int minutesAsleep;
	private int minutesAwake;
	/**
	 * Starts as an empty Levels, so a log without a "levels" key still gives callers a non-null
	 * object with empty data and summary.
	 */
	private Levels levels = new Levels();

	public long getLogId() {
		return logId;
	}

	public void setLogId(long logId) {
		this.logId = logId;
	}

	public LocalDate getDateOfSleep() {
		return dateOfSleep;
	}

	public void setDateOfSleep(LocalDate dateOfSleep) {
		this.dateOfSleep = dateOfSleep;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getEfficiency() {
		return efficiency;
	}

	public void setEfficiency(int efficiency) {
		this.efficiency = efficiency;
	}

	@JsonProperty("isMainSleep")
	public boolean getIsMainSleep() {
		return isMainSleep;
	}

	@JsonProperty("isMainSleep")
	public void setIsMainSleep(boolean isMainSleep) {
		this.isMainSleep = isMainSleep;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMinutesAsleep() {
		return minutesAsleep;
	}

	public void setMinutesAsleep(int minutesAsleep) {
		this.minutesAsleep = minutesAsleep;
	}

	public int getMinutesAwake() {
		return minutesAwake;
	}

	public void setMinutesAwake(int minutesAwake) {
		this.minutesAwake = minutesAwake;
	}

	public Levels getLevels() {
		return levels;
	}

	public void setLevels(Levels levels) {
		this.levels = levels;
	}

	/**
	 * The sleep stage intervals and the summary per stage.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Levels {
		/**
		 * Entries keep the order of the JSON array; the list starts empty.
		 */
		private List<FitbitSleepDataEntry> data = new ArrayList<>();
		/**
		 * Keys are stage names such as "deep". The LinkedHashMap keeps the stages in insertion
		 * order.
		 */
		private Map<String,FitbitSleepDataSummary> summary =
				new LinkedHashMap<>();

		public List<FitbitSleepDataEntry> getData() {
			return data;
		}

		public void setData(List<FitbitSleepDataEntry> data) {
			this.data = data;
		}

		public Map<String,FitbitSleepDataSummary> getSummary() {
			return summary;
		}

		public void setSummary(Map<String,FitbitSleepDataSummary> summary) {
			this.summary = summary;
		}
	}
}
