/*
 * Holds one classified measurement for a user over a span, from a UTC start in the sample base to
 * an end kept as text. It carries an integer value, a grouping, a category and an outlier flag.
 */
package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Contains a database table model for storing a classified value.
 */
public class LRClassifiedSample extends UTCSample {
	@DatabaseField(value = DatabaseType.INT)
	private int value;
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String grouping;
	@DatabaseField(value = DatabaseType.STRING)
	private ParameterClassification category;
	@DatabaseField(value = DatabaseType.INT)
	private boolean outlier;
	/**
	 * Indexed text whose fixed, zero-padded yyyy-MM-dd'T'HH:mm:ss.SSS layout keeps string order in
	 * line with time order.
	 */
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String endTime;
	
	public LRClassifiedSample() {
	}
	
	public LRClassifiedSample(String user, LocalDateTime time, LocalDateTime end) {
		// The local start becomes a UTC instant with no shift, so 08:00 local is stored as 08:00
		// UTC.
		super(user, time.toDateTime(DateTimeZone.UTC));
		// Formatted down to milliseconds, so toEndTime can parse back exactly the same local time.
		endTime = end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	public void setEndTime(final String endTime) {
		this.endTime = endTime;
	}
	
	public LocalDateTime toEndTime() {
		// This is the inverse of the constructor's formatting; a value set through setEndTime in
		// another layout makes it throw IllegalArgumentException.
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
				.parseLocalDateTime(endTime);
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
	public String getGrouping() {
		return grouping;
	}
	
	public void setGrouping(String grouping) {
		this.grouping = grouping;
	}
	
	public ParameterClassification getCategory() {
		return category;
	}
	
	public void setCategory(ParameterClassification category) {
		this.category = category;
	}
	
	public boolean isOutlier() {
		return outlier;
	}
	
	public void setOutlier(boolean outlier) {
		this.outlier = outlier;
	}
}
