/*
 * Stores a manually set goal for a user as a time-stamped sample that applies from a start date to
 * an optional end date. Both dates are stored as indexed DATE columns and go to and from JSON
 * through the SQL date serializer pair.
 */
package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Goal that the user set manually for a period. An end date of null means that the goal has no
 * end.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ManualGoal extends UTCSample {
	@DatabaseField(value=DatabaseType.DATE, index=true)
	@JsonSerialize(using=SqlDateSerializer.class)
	@JsonDeserialize(using=SqlDateDeserializer.class)
	private LocalDate startDate;
	/**
	 * Defaults to null, which means the goal has no end, so code that compares this date must
	 * handle null first.
	 */
	@DatabaseField(value=DatabaseType.DATE, index=true)
	@JsonSerialize(using=SqlDateSerializer.class)
	@JsonDeserialize(using=SqlDateDeserializer.class)
	private LocalDate endDate = null;
	@DatabaseField(DatabaseType.INT)
	private int goal;

	/**
	 * Jackson needs this no-argument constructor to create the object before it sets the fields.
	 */
	public ManualGoal() {
	}

	/**
	 * Only the user and time reach UTCSample; startDate stays null and goal stays 0 until their
	 * setters run.
	 */
	public ManualGoal(String user, DateTime time) {
		super(user, time);
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
	}
}
