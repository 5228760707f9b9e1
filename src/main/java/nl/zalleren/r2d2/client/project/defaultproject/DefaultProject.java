/*
 * Declares the default project with three sensors: a Fitbit with heart rate retrieval switched on,
 * a Nokia scale and a GOAL project sensor. getSampleDatabaseTables builds a fresh list from the
 * inherited sensor tables and several shared service and model tables. No object tables are
 * declared.
 */
package nl.zalleren.r2d2.client.project.defaultproject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.compat.LinkedSensorV0Table;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryInfo;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityMeasureCompat;
import nl.zalleren.r2d2.client.model.idss.compat.service.IDSSAutomaticGoalSettingServiceInfoCompat;
import nl.zalleren.r2d2.client.model.idss.compat.service.LRPhysicalActivityServiceInfoCompat;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sim.service.ActivitySimulationServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.client.sensor.goalproject.GOALProjectSensor;
import nl.zalleren.r2d2.client.sensor.nokiascale.NokiaScale;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class DefaultProject extends BaseProject {

	public DefaultProject() {
		super("default", "Default");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> sensors = new ArrayList<>();

		// Day and intraday heart rate are switched on only in this project; CC2U and Couch create
		// their FitbitSensor without calling these setters.
		FitbitSensor fitbit = new FitbitSensor();
		fitbit.setRetrieveDayHeartRate(true);
		fitbit.setRetrieveIntradayHeartRate(true);
		sensors.add(fitbit);

		sensors.add(new NokiaScale());
		sensors.add(new GOALProjectSensor());

		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> ret = new ArrayList<>();
		ret.addAll(getSensorSampleDatabaseTables());
		// As in CC2U, one shared immutable list limits the compat physical activity and
		// goal-setting tables to the steps measure.
		List<ActivityMeasureCompat> activityMeasures = Collections
				.singletonList(ActivityMeasureCompat.STEPS);
		ret.addAll(new LRPhysicalActivityServiceInfoCompat()
				.getSampleTables(activityMeasures));
		ret.addAll(new IDSSAutomaticGoalSettingServiceInfoCompat()
				.getSampleTables(activityMeasures, null));
		// Unlike Couch, this project adds no project-specific tables; every entry comes from
		// shared service descriptions or model tables.
		ret.addAll(new ActivitySimulationServiceInfo().getTables());
		ret.addAll(new FoodDiaryInfo().getTables());
		ret.add(new LinkedSensorV0Table());
		ret.add(new QuestionnaireDataTable());
		ret.add(new LinkedSensorTable());
		ret.add(new AppNotificationTable());
		return ret;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// The result is null, not an empty list, so any caller must check for null before
		// iterating.
		return null;
	}
}
