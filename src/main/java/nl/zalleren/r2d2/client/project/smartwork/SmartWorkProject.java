/*
 * Describes the SmartWork project to the client framework: its identifiers, the sensors it reads,
 * the sample tables it stores and how those tables are grouped into named modules. getSensors sets
 * up a FitbitSensor that also fetches day and intraday heart rate and sleep, then adds a
 * NokiaScale. getSampleDatabaseTables starts from the inherited getSensorSampleDatabaseTables and
 * appends service, food diary and project tables. getModuleTables builds a separate grouping keyed
 * by the MODULE_ constants. Each call builds fresh lists and table instances, so nothing is shared
 * between calls.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryInfo;
import nl.zalleren.r2d2.client.model.idss.service.AutomaticGoalSettingServiceInfo;
import nl.zalleren.r2d2.client.model.idss.service.LifestyleReasonerServiceInfo;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.weight.ManualWeightTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateIntradaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSampleTable;
import nl.zalleren.r2d2.client.sensor.nokiascale.NokiaScale;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSampleTable;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SmartWorkProject extends BaseProject {
	/**
	 * Module for activity tracking samples.
	 */
	public static final String MODULE_ACTIVITY = "activity";

	/**
	 * Module for heart rate samples.
	 */
	public static final String MODULE_HEART = "heart";

	/**
	 * Module for tracking nutrition samples.
	 */
	public static final String MODULE_NUTRITION = "nutrition";

	/**
	 * Module for sleep samples.
	 */
	public static final String MODULE_SLEEP = "sleep";

	/**
	 * Module for weight samples.
	 */
	public static final String MODULE_WEIGHT = "weight";

	public SmartWorkProject() {
		// Passes the project code and the display name to BaseProject.
		super("smartwork", "SmartWork");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> result = new ArrayList<>();

		// The three setters turn on heart rate and sleep retrieval for this instance only, whereas
		// VKBProject adds a FitbitSensor without calling them.
		FitbitSensor fitbitSensor = new FitbitSensor();
		fitbitSensor.setRetrieveDayHeartRate(true);
		fitbitSensor.setRetrieveIntradayHeartRate(true);
		fitbitSensor.setRetrieveSleep(true);
		result.add(fitbitSensor);

		result.add(new NokiaScale());

		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// The inherited sensor tables are added first. The list order is therefore sensor tables,
		// then service and food diary tables, then the fixed tables below.
		result.addAll(getSensorSampleDatabaseTables());
		result.addAll(new WoolServiceInfo().getTables());
		result.addAll(new FoodDiaryInfo().getTables());
		// Both reasoning services are asked for their sample tables with the same "weekday_steps"
		// argument.
		result.addAll(new LifestyleReasonerServiceInfo()
				.getSampleTables("weekday_steps"));
		result.addAll(new AutomaticGoalSettingServiceInfo()
				.getSampleTables("weekday_steps"));
		// ManualWeightTable is also listed under MODULE_WEIGHT in getModuleTables.
		result.add(new ManualWeightTable());
		result.add(new SmartWorkExerciseActionTable());
		result.add(new InactivityPeriodDateTable());
		result.add(new InactivityNotificationDateTable());
		result.add(new TriggeredInterventionTable());
		result.add(new CurrentInterventionTable());
		result.add(new InterventionRegistrationTable());
		result.add(new QuestionnaireDataTable());
		result.add(new UserInteractionEventTable());
		result.add(new LinkedSensorTable());
		result.add(new AppNotificationTable());
		return result;
	}

	@Override
	public Map<String, List<DatabaseTableDef<?>>> getModuleTables() {
		// LinkedHashMap keeps the modules in insertion order: activity, nutrition, sleep, heart,
		// weight.
		Map<String, List<DatabaseTableDef<?>>> result = new LinkedHashMap<>();

		List<DatabaseTableDef<?>> activityTables = new ArrayList<>();
		for (String intradayRes : FitbitSensor.ACTIVITY_INTRADAY_RESOURCES)
			activityTables.add(new FitbitActivitySampleTable(intradayRes));
		// A day resource whose name also appears among the intraday resources gets "_day"
		// appended. A resource r in both lists therefore yields tables built from r and from
		// r_day, instead of two tables built from r.
		for (String dayRes : FitbitSensor.ACTIVITY_DAY_RESOURCES) {
			String actualRes = dayRes;
			if (FitbitSensor.ACTIVITY_INTRADAY_RESOURCES.contains(dayRes))
				actualRes += "_day";
			activityTables.add(new FitbitActivitySampleTable(actualRes));
		}
		result.put(MODULE_ACTIVITY, activityTables);

		result.put(MODULE_NUTRITION, new FoodDiaryInfo().getTables());

		// Sleep and heart use Collections.singletonList and Arrays.asList, so callers cannot add
		// to those lists, unlike the ArrayList used for activity.
		result.put(MODULE_SLEEP, Collections.<DatabaseTableDef<?>>singletonList(
				new FitbitSleepSampleTable()));

		result.put(MODULE_HEART, Arrays.asList(
				new FitbitHeartRateDaySampleTable(),
				new FitbitHeartRateIntradaySampleTable()));

		result.put(MODULE_WEIGHT, Arrays.asList(
				new WithingsWeightSampleTable(), new ManualWeightTable()));

		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "users-one.example";
	}
}
