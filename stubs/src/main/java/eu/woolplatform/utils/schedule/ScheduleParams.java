/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * time of one scheduled run of a task (JSON bean). */
package eu.woolplatform.utils.schedule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.LocalDateTime;

import java.util.Objects;

import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

/**
 * The time of one scheduled run of a task. This is either a local time (in the time zone of the
 * device) or, if the local time is null, a UTC time in milliseconds since the epoch. The flag
 * "exact" tells whether the task should run exactly at that time, or may run somewhat later.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleParams {
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private LocalDateTime localTime = null;
	private long utcTime = 0;
	private boolean exact = false;

	public ScheduleParams() {
	}

	public ScheduleParams(LocalDateTime localTime, boolean exact) {
		this.localTime = localTime;
		this.exact = exact;
	}

	public ScheduleParams(long utcTime, boolean exact) {
		this.utcTime = utcTime;
		this.exact = exact;
	}

	public LocalDateTime getLocalTime() {
		return localTime;
	}

	public void setLocalTime(LocalDateTime localTime) {
		this.localTime = localTime;
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	public boolean isExact() {
		return exact;
	}

	public void setExact(boolean exact) {
		this.exact = exact;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScheduleParams))
			return false;
		ScheduleParams other = (ScheduleParams)obj;
		return Objects.equals(localTime, other.localTime) &&
				utcTime == other.utcTime && exact == other.exact;
	}

	@Override
	public int hashCode() {
		return Objects.hash(localTime, utcTime, exact);
	}

	@Override
	public String toString() {
		return (localTime != null ? "local " + localTime : "UTC " + utcTime) +
				(exact ? ", exact" : "");
	}
}
