/*
 * Declares the Healthentia project, with a Fitbit sensor, the sensor sample tables plus four fixed
 * tables, no object tables, and its own username domain.
 */
package nl.zalleren.r2d2.client.project.healthentia;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class HealthentiaProject extends BaseProject {
	public HealthentiaProject() {
		super("healthentia", "Healthentia");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new FitbitSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		// Same four fixed tables as in DiaryTaakgroepProject and GotItProject, but placed in a
		// different order after the sensor tables.
		tables.addAll(getSensorSampleDatabaseTables());
		tables.add(new QuestionnaireDataTable());
		tables.add(new AppNotificationTable());
		tables.add(new LinkedSensorTable());
		tables.add(new UserInteractionEventTable());
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public String getUsernameDomain() {
		// Replaces the domain from BaseProject for this project's usernames.
		return "health-project.example";
	}
}
