package nl.zalleren.r2d2.client.model.sample;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UTCSample extends Sample {
	@DatabaseField(index=true, value=DatabaseType.LONG)
	private long utcTime;
	@DatabaseField(DatabaseType.STRING)
	private String timezone;
	
	public UTCSample() {
	}
	
	/**
	 * Stores one instant three ways: epoch millis, zone ID, and the wall-clock time in that zone.
	 * updateDateTime must set all three the same way.
	 */
	public UTCSample(String user, DateTime time) {
		setUser(user);
		utcTime = time.getMillis();
		timezone = time.getZone().getID();
		setLocalTime(time.toString(LOCAL_TIME_FORMAT));
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * Interprets the sample as date and time.
	 * 
	 * @return the date-time of the sample.
	 */
	public DateTime toDateTime() {
		// Rebuilds the instant from utcTime in the stored zone and never reads localTime. A
		// localTime set on its own may disagree with the result.
		return new DateTime(utcTime).withZone(toTimeZone());
	}
	
	/**
	 * Sets the date-time of the sample to the specified value.
	 * 
	 * @param time the date-time
	 */
	public void updateDateTime(DateTime time) {
		utcTime = time.getMillis();
		timezone = time.getZone().getID();
		setLocalTime(time.toString(LOCAL_TIME_FORMAT));
	}
	
	/**
	 * Interprets the sample as timezone.
	 * 
	 * @return the timezone of the sample.
	 */
	public DateTimeZone toTimeZone() {
		// Joda returns the default zone for a null ID and throws IllegalArgumentException for an
		// unknown ID.
		return DateTimeZone.forID(timezone);
	}
}
