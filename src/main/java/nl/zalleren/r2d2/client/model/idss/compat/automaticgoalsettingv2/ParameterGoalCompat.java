package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
 * Goal of one measure parameter for a user on a date, stored in the idss_ags_goals_ table of that
 * parameter.
 */
public class ParameterGoalCompat extends UTCSample {
	/**
	 * Excluded from JSON, like in the other records of this service.
	 */
	@JsonIgnore
	private String id;

	@DatabaseField(value = DatabaseType.DATE, index = true)
	@JsonSerialize(using = SqlDateSerializer.class)
	@JsonDeserialize(using = SqlDateDeserializer.class)
	private LocalDate date;

	@DatabaseField(DatabaseType.INT)
	private int goal;

	public ParameterGoalCompat() {
		// Constructor for DAO
	}

	public ParameterGoalCompat(String userId, DateTime localTime) {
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

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
	}
}
