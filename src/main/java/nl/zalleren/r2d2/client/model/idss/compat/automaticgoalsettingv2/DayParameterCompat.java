/*
 * Holds one per-user daily value for a measure parameter, with its classification and an outlier
 * flag, on top of the UTCSample timestamped sample. DayParameterTableCompat maps the
 * DatabaseField-annotated fields to the columns of its per-parameter table. The id is not among
 * those columns and is left out of JSON.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.ParameterClassification;
import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class DayParameterCompat extends UTCSample {
	/**
	 * Backs getId and setId only, and Jackson skips it when serializing.
	 */
	@JsonIgnore
	private String id;
	
	@DatabaseField(DatabaseType.INT)
	private int value;
	
	@DatabaseField(DatabaseType.STRING)
	private ParameterClassification category;
	
	@DatabaseField(DatabaseType.INT)
	private boolean outlier;
	
	public DayParameterCompat() {
		// Constructor for DAO
	}
	
	public DayParameterCompat(String userId, DateTime localTime) {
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

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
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
