package nl.zalleren.r2d2.dao.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Restricts the synchronisation of a table to records whose time (column
 * "utcTime") is in [startTime, endTime), in milliseconds since the epoch.
 * JSON: {"table": ..., "startTime": ..., "endTime": ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncTimeRangeRestriction {
	private String table;
	private long startTime;
	private long endTime;

	public SyncTimeRangeRestriction() {
	}

	public SyncTimeRangeRestriction(String table, long startTime,
			long endTime) {
		this.table = table;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns true if the time is in [startTime, endTime).
	 */
	public boolean containsTime(long time) {
		return time >= startTime && time < endTime;
	}

	/**
	 * Returns the start of the specified date in the default time zone.
	 */
	public static DateTime getStartTimeForDate(LocalDate date) {
		return date.toDateTimeAtStartOfDay();
	}

	/**
	 * Returns the end of the specified date in the default time zone, that
	 * is the start of the next day (exclusive).
	 */
	public static DateTime getEndTimeForDate(LocalDate date) {
		return date.plusDays(1).toDateTimeAtStartOfDay();
	}

	@Override
	public String toString() {
		return table + " [" + startTime + ", " + endTime + ")";
	}
}
