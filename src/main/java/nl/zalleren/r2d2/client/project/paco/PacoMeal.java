/*
 * A meal sample keyed by user and local time that holds a meal type, a description and a details
 * block. The details are kept in memory as a PacoMealDetails object and handed out and taken in as
 * a JSON string through getDetails and setDetails.
 */
package nl.zalleren.r2d2.client.project.paco;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;

public class PacoMeal extends LocalTimeSample {
	/**
	 * The type of meal
	 */
	@DatabaseField(DatabaseType.STRING)
	private String mealType;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String description;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String details;
	
	/**
	 * Parsed form of the details. getDetails serializes this object and setDetails replaces it.
	 */
	private PacoMealDetails detailsObject;
	
	public PacoMeal() {
		super();
	}

	public PacoMeal(String userId, LocalDateTime datetime) {
		super(userId, datetime);
	}

	public String getMealType() {
		return mealType;
	}

	public void setMealType(String mealType) {
		this.mealType = mealType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Builds the JSON from detailsObject on every call, so changes made through getDetailsObject
	 * appear in the next result.
	 */
	public String getDetails() {
		return JsonMapper.generate(detailsObject);
	}

	/**
	 * Replaces detailsObject with a newly parsed object, and keys the class does not know are
	 * skipped. If the JSON is malformed, ParseException is thrown before the assignment, so the
	 * previous object stays in place.
	 */
	public void setDetails(String details) throws ParseException {
		this.detailsObject = JsonMapper.parse(details, PacoMealDetails.class);
	}

	public PacoMealDetails getDetailsObject() {
		return detailsObject;
	}

	public void setDetailsObject(PacoMealDetails detailsObject) {
		this.detailsObject = detailsObject;
	}
}
