/*
 * Holds one per-user record of a weighted average for a measure parameter, with a weekday and a
 * ParameterClassification, on top of the UTCSample timestamped sample. AverageParameterTableCompat
 * stores the DatabaseField-annotated fields as the columns of its table. The id is kept only in
 * memory and is left out of Jackson's JSON output.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.ParameterClassification;
import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class AverageParameterCompat extends UTCSample {
	/**
	 * Backs the getId and setId overrides only; it carries no DatabaseField annotation.
	 */
	@JsonIgnore
	private String id;
	
	/**
	 * Stays 0 until setWeekDay is called, so a record built without it reads as weekday 0.
	 */
	@DatabaseField(DatabaseType.INT)
	private int weekDay = 0;
	
	@DatabaseField(DatabaseType.INT)
	private int weightedAverage;
	
	@DatabaseField(DatabaseType.STRING)
	private ParameterClassification category;
	
	public AverageParameterCompat() {
		// Constructor for DAO
	}
	
	public AverageParameterCompat(String userId, DateTime localTime) {
		super(userId, localTime);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	public int getWeightedAverage() {
		return weightedAverage;
	}

	public void setWeightedAverage(int weightedAverage) {
		this.weightedAverage = weightedAverage;
	}

	public ParameterClassification getCategory() {
		return category;
	}

	public void setCategory(ParameterClassification category) {
		this.category = category;
	}
	
}
