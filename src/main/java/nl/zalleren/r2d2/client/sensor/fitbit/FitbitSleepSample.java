/*
 * Wraps one Fitbit sleep record as a sample keyed by local time. It stores the start time as
 * formatted text, the sleep date, and the whole record as JSON. toStartTime and toData turn the
 * stored columns back into objects.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitSleepData;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A Fitbit sample with information about sleep. The sample stores the start
 * time and the date of sleep of the Fitbit sleep object, and the whole object
 * as a JSON string.
 *
 */
public class FitbitSleepSample extends LocalTimeSample {
	@DatabaseField(DatabaseType.STRING)
	private String startTime;

	@DatabaseField(DatabaseType.DATE)
	private LocalDate dateOfSleep;

	@DatabaseField(DatabaseType.TEXT_MB4)
	private String data;

	public FitbitSleepSample() {
	}

	/**
	 * data must not be null, because its start time is read at once.
	 */
	public FitbitSleepSample(String id, LocalDateTime time,
			FitbitSleepData data) {
		super(id, time);
		// The pattern must stay the same as the one in toStartTime, or stored values can no longer
		// be parsed back.
		this.startTime = data.getStartTime().toString(
				"yyyy-MM-dd'T'HH:mm:ss.SSS");
		this.dateOfSleep = data.getDateOfSleep();
		// Keeps the full record, so toData can rebuild it later.
		this.data = JsonMapper.generate(data);
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public LocalDate getDateOfSleep() {
		return dateOfSleep;
	}

	public void setDateOfSleep(LocalDate dateOfSleep) {
		this.dateOfSleep = dateOfSleep;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public LocalDateTime toStartTime() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
				.parseLocalDateTime(startTime);
	}

	/**
	 * Turns the checked ParseException into a RuntimeException, so callers need no checked
	 * handling when the stored JSON is malformed.
	 */
	public FitbitSleepData toData() {
		try {
			return JsonMapper.parse(data, FitbitSleepData.class);
		} catch (ParseException e) {
			throw new RuntimeException("Invalid JSON for FitbitSleepData: " +
					e, e);
		}
	}
}
