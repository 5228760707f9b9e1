/*
 * Persisted daily goals record built on LocalTimeSample rather than UTCSample, so its time is a
 * LocalDateTime with no zone. Four goals are INT columns and the distance is a FLOAT column.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;

/**
 * Daily activity goals of the user as set in Fitbit (table "fitbit_activities_goals"). The local
 * time is the start of the day. Distance is in km.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitActivityGoalsSample extends LocalTimeSample {
	@DatabaseField(DatabaseType.INT)
	private int steps;
	/**
	 * The only fractional goal, a float in km, so a goal such as 8.05 km keeps its decimals.
	 */
	@DatabaseField(DatabaseType.FLOAT)
	private float distance;
	@DatabaseField(DatabaseType.INT)
	private int floors;
	@DatabaseField(DatabaseType.INT)
	private int activeMinutes;
	@DatabaseField(DatabaseType.INT)
	private int caloriesOut;

	public FitbitActivityGoalsSample() {
	}

	/**
	 * Takes a local time, unlike the UTCSample records, which take a DateTime. All goals stay 0
	 * until set, so a 0 cannot be told apart from a goal that was never set.
	 */
	public FitbitActivityGoalsSample(String user, LocalDateTime time) {
		super(user, time);
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getFloors() {
		return floors;
	}

	public void setFloors(int floors) {
		this.floors = floors;
	}

	public int getActiveMinutes() {
		return activeMinutes;
	}

	public void setActiveMinutes(int activeMinutes) {
		this.activeMinutes = activeMinutes;
	}

	public int getCaloriesOut() {
		return caloriesOut;
	}

	public void setCaloriesOut(int caloriesOut) {
		this.caloriesOut = caloriesOut;
	}
}
