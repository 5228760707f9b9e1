/*
 * Persisted goal record on UTCSample that pairs a goal type string with an integer goal value.
 */
package nl.zalleren.r2d2.client.project.paco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Goal that the user set (table "paco_goals").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PacoGoal extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String goalType;
	/**
	 * A primitive int, so an unset goal reads as 0 rather than null.
	 */
	@DatabaseField(DatabaseType.INT)
	private int goal;

	public PacoGoal() {
	}

	/**
	 * Sets only the user and time; goalType stays null and goal stays 0 until set.
	 */
	public PacoGoal(String user, DateTime time) {
		super(user, time);
	}

	public String getGoalType() {
		return goalType;
	}

	public void setGoalType(String goalType) {
		this.goalType = goalType;
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
	}
}
