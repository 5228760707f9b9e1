/*
 * Defines the backup project. It uses one FitbitSensor, narrowed so that it only asks for "steps",
 * for both daily and intraday activity. Its sample tables are those of that sensor, plus
 * questionnaire data, app notifications, linked sensors and user interaction events. Like the
 * other project here, it returns null for object tables.
 */
package nl.zalleren.r2d2.client.project.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class BackUpProject extends BaseProject {

	public BackUpProject() {
		super("backup", "BackUP");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> result = new ArrayList<>();
		FitbitSensor sensor = new FitbitSensor();
		// Collections.singletonList is immutable. The sensor is limited to exactly one resource
		// name here, "steps", in both the day setting and the intraday setting.
		sensor.setActivityDayResources(Collections.singletonList("steps"));
		sensor.setActivityIntradayResources(Collections.singletonList("steps"));
		result.add(sensor);
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// The sensor-derived tables go first, and the four project tables are then appended in a
		// fixed order.
		result.addAll(getSensorSampleDatabaseTables());
		result.add(new QuestionnaireDataTable());
		result.add(new AppNotificationTable());
		result.add(new LinkedSensorTable());
		result.add(new UserInteractionEventTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "project-two.vendor.example";
	}
}
