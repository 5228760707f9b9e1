/*
 * Stores a weighted average for a user at a start time, tagged with a grouping and a
 * classification category, for the per-measure averages tables.
 */
package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class LRAverageSample extends UTCSample {
	/**
	 * Held as an int, so a fractional average must be rounded or truncated before it is set.
	 */
	@DatabaseField(value = DatabaseType.INT)
	private int weightedAverage;
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String grouping;
	@DatabaseField(value = DatabaseType.STRING)
	private ParameterClassification category;
	
	public LRAverageSample() {
	}
	
	public LRAverageSample(String user, LocalDateTime time) {
		// The local time is taken as UTC without shifting, so 08:00 local is stored as 08:00 UTC.
		super(user, time.toDateTime(DateTimeZone.UTC));
	}
	
	public int getWeightedAverage() {
		return weightedAverage;
	}
	
	public void setWeightedAverage(int weightedAverage) {
		this.weightedAverage = weightedAverage;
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
}
