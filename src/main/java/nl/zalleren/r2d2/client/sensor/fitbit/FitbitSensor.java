/*
 * Holds the Fitbit sensor settings: which activity resources to fetch per minute and per day, and
 * whether heart rate and sleep data are fetched. It also names the database tables for its
 * samples. The static lists give the defaults, and the instance fields start from them until a
 * setter replaces them. getSampleTables makes one activity table per intraday resource, then one
 * per day resource, then the fixed update, goal, heart rate and sleep tables. A day resource that
 * is also an intraday resource gets a "_day" suffix so its table does not clash with the intraday
 * one.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.sample.NumericSample;
import nl.zalleren.r2d2.client.sensor.BaseActivitySensor;
import nl.zalleren.r2d2.client.sensor.fitbit.compat.FitbitUpdateSampleV0Table;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The Fitbit module.
 *
 */
public class FitbitSensor extends BaseActivitySensor {
	public static final List<String> ACTIVITY_INTRADAY_RESOURCES =
			Arrays.asList("calories", "steps", "distance", "floors",
					"elevation");

	/**
	 * Same resources as the intraday list except calories.
	 */
	public static final List<String> ACTIVITY_INTRADAY_DISCARD_ZERO_RESOURCES =
			Arrays.asList("steps", "distance", "floors", "elevation");

	/**
	 * The first five entries repeat the intraday resources, so getSampleTables gives each of them
	 * a separate "_day" table.
	 */
	public static final List<String> ACTIVITY_DAY_RESOURCES = Arrays.asList(
			"calories", "steps", "distance", "floors", "elevation",
			"caloriesBMR", "minutesSedentary", "minutesLightlyActive",
			"minutesFairlyActive", "minutesVeryActive", "activityCalories"
	);

	/**
	 * Both fields start as the shared static lists, which Arrays.asList makes fixed-size, so
	 * calling add on them throws; use the setters to swap in a different list.
	 */
	private List<String> activityIntradayResources =
			ACTIVITY_INTRADAY_RESOURCES;
	private List<String> activityDayResources = ACTIVITY_DAY_RESOURCES;
	private boolean retrieveIntradayHeartRate = false;
	private boolean retrieveDayHeartRate = false;
	private boolean retrieveSleep = false;

	/**
	 * Creates a new instance of <code>FitbitSensor</code>.
	 */
	public FitbitSensor() {
		super(SensorProduct.FITBIT);
	}

	public List<String> getActivityIntradayResources() {
		return activityIntradayResources;
	}

	public void setActivityIntradayResources(
			List<String> activityIntradayResources) {
		this.activityIntradayResources = activityIntradayResources;
	}

	public List<String> getActivityDayResources() {
		return activityDayResources;
	}

	public void setActivityDayResources(List<String> activityDayResources) {
		this.activityDayResources = activityDayResources;
	}

	public boolean isRetrieveIntradayHeartRate() {
		return retrieveIntradayHeartRate;
	}

	public void setRetrieveIntradayHeartRate(
			boolean retrieveIntradayHeartRate) {
		this.retrieveIntradayHeartRate = retrieveIntradayHeartRate;
	}

	public boolean isRetrieveDayHeartRate() {
		return retrieveDayHeartRate;
	}

	public void setRetrieveDayHeartRate(boolean retrieveDayHeartRate) {
		this.retrieveDayHeartRate = retrieveDayHeartRate;
	}

	public boolean isRetrieveSleep() {
		return retrieveSleep;
	}

	public void setRetrieveSleep(boolean retrieveSleep) {
		this.retrieveSleep = retrieveSleep;
	}

	@Override
	public DatabaseTableDef<? extends NumericSample<?>> getDaySampleTable() {
		// Matches the "steps_day" table that getSampleTables builds for the steps day resource.
		return new FitbitActivitySampleTable("steps_day");
	}

	@Override
	public DatabaseTableDef<? extends NumericSample<?>>
 	getMinuteSampleTable() {
		// Matches the unsuffixed "steps" table that getSampleTables builds for the steps intraday
		// resource.
		return new FitbitActivitySampleTable("steps");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		// Reads the static lists, not the instance fields, so the settings made through the
		// setters do not change which tables exist. For example, "steps" yields "steps" and
		// "steps_day", while "caloriesBMR" yields only "caloriesBMR".
		for (String resource : ACTIVITY_INTRADAY_RESOURCES) {
			tables.add(new FitbitActivitySampleTable(resource));
		}
		for (String resource : ACTIVITY_DAY_RESOURCES) {
			if (ACTIVITY_INTRADAY_RESOURCES.contains(resource)) {
				resource += "_day";
			}
			tables.add(new FitbitActivitySampleTable(resource));
		}
		tables.add(new FitbitActivityIntradayUpdateTable());
		tables.add(new FitbitActivityGoalsSampleTable());
		tables.add(new FitbitHeartRateDaySampleTable());
		tables.add(new FitbitHeartRateIntradaySampleTable());
		tables.add(new FitbitHeartRateIntradayUpdateTable());
		tables.add(new FitbitSleepSampleTable());
		tables.add(new FitbitUpdateSampleTable());
		tables.add(new FitbitUpdateSampleV0Table());
		return tables;
	}
}
