/*
 * Holds a calendar entry as a sample with a start time inherited from UTCSample and a separately
 * stored end time. The end is kept three ways: as epoch milliseconds, as a zone ID and as a
 * formatted local time. The constructor and updateEndDateTime fill all three together, and
 * toEndDateTime rebuilds a zoned DateTime from the milliseconds and the zone ID. Copying goes
 * through the copy constructor, which clone also uses.
 */
package nl.zalleren.r2d2.client.project.carebox;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Defines a calendar item.
 */
public class CalendarItem extends UTCSample implements Cloneable {
	/**
	 * The end instant in epoch milliseconds; it is indexed, so it can be used to filter on.
	 */
	@DatabaseField(value = DatabaseType.LONG, index = true)
	private long endUtcTime;
	@DatabaseField(DatabaseType.STRING)
	private String endTimezone;
	@DatabaseField(DatabaseType.STRING)
	private String endLocalTime;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String title;

	public CalendarItem() {
	}

	public CalendarItem(String user, DateTime startTime, DateTime endTime,
			String title) {
		super(user, startTime);
		this.endUtcTime = endTime.getMillis();
		this.endTimezone = endTime.getZone().getID();
		// The pattern has no offset or zone part, so this string is only the wall-clock time in
		// endTime's own zone; endTimezone is needed to interpret it.
		this.endLocalTime = endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS");
		this.title = title;
	}

	public CalendarItem(CalendarItem source) {
		// The start time and user come from the source, and the id is copied explicitly, so the
		// copy refers to the same stored row.
		super(source.getUser(), source.toDateTime());
		this.setId(source.getId());
		this.endUtcTime = source.getEndUtcTime();
		this.endTimezone = source.getEndTimezone();
		this.endLocalTime = source.getEndLocalTime();
		this.title = source.getTitle();
	}

	public long getEndUtcTime() {
		return endUtcTime;
	}

	public void setEndUtcTime(long endUtcTime) {
		this.endUtcTime = endUtcTime;
	}

	public String getEndTimezone() {
		return endTimezone;
	}

	public void setEndTimezone(String endTimezone) {
		this.endTimezone = endTimezone;
	}

	public String getEndLocalTime() {
		return endLocalTime;
	}

	public void setEndLocalTime(String endLocalTime) {
		this.endLocalTime = endLocalTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DateTime toEndDateTime() {
		// Only endUtcTime and endTimezone are used here; endLocalTime is not read back.
		return new DateTime(endUtcTime).withZone(toEndTimeZone());
	}

	/**
	 * Keeps the three end fields consistent in the same way as the four-argument constructor;
	 * setting them one by one through the setters could leave them disagreeing.
	 */
	public void updateEndDateTime(DateTime dateTime) {
		endUtcTime = dateTime.getMillis();
		endTimezone = dateTime.getZone().getID();
		endLocalTime = dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}

	public DateTimeZone toEndTimeZone() {
		return DateTimeZone.forID(endTimezone);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Builds the copy with the copy constructor instead of super.clone(), so every field is
		// copied explicitly.
		return new CalendarItem(this);
	}
}
