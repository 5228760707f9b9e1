/*
 * Stores a goal value for a user over a time span, with a classification category and a grouping
 * string. The start goes through the UTC sample base, and the end is kept as formatted text that
 * toEndTime turns back into a local time.
 */
package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class AutomaticGoal extends UTCSample {
	@DatabaseField(value = DatabaseType.STRING)
	private ParameterClassification category;
	@DatabaseField(value = DatabaseType.INT)
	private int goal;
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String grouping;
	/**
	 * Written in yyyy-MM-dd'T'HH:mm:ss.SSS form, so its zero-padded fixed layout gives the same
	 * order as time.
	 */
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String endTime;
	
	public AutomaticGoal() {
	}
	
	public AutomaticGoal(String user, LocalDateTime time, LocalDateTime end) {
		// The local start is read as if it were UTC, with no shift, so 08:00 local becomes 08:00
		// UTC.
		super(user, time.toDateTime(DateTimeZone.UTC));
		// Uses the same pattern as toEndTime so that the two round-trip, including milliseconds.
		endTime = end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	public void setEndTime(final String endTime) {
		this.endTime = endTime;
	}
	
	public LocalDateTime toEndTime() {
		// A string set through setEndTime in any other layout makes this parse throw
		// IllegalArgumentException.
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
				.parseLocalDateTime(endTime);
	}
	
	public int getGoal() {
		return goal;
	}
	
	public void setGoal(final int goal) {
		this.goal = goal;
	}
	
	public String getGrouping() {
		return grouping;
	}
	
	public void setGrouping(final String grouping) {
		this.grouping = grouping;
	}
	
	public ParameterClassification getCategory() {
		return category;
	}
	
	public void setCategory(final ParameterClassification category) {
		this.category = category;
	}
}
