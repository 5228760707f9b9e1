/*
 * Declares the Got-IT project: a Fitbit sensor, and sample tables drawn from the sensors, the WOOL
 * service, the two reasoning services and four fixed tables; it has no object tables.
 */
package nl.zalleren.r2d2.client.project.gotit;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.idss.service.AutomaticGoalSettingServiceInfo;
import nl.zalleren.r2d2.client.model.idss.service.LifestyleReasonerServiceInfo;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class GotItProject extends BaseProject {
	public GotItProject() {
		super("gotit", "Got-IT");
	}

	@Override
	public List<BaseSensor> getSensors() {
		// Each call builds a new list holding one Fitbit sensor.
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new FitbitSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.addAll(getSensorSampleDatabaseTables());
		tables.addAll(new WoolServiceInfo().getTables());
		// Unlike GOALProject, both reasoning services are passed just the one name weekday_steps.
		tables.addAll(new LifestyleReasonerServiceInfo()
				.getSampleTables("weekday_steps"));
		tables.addAll(new AutomaticGoalSettingServiceInfo()
				.getSampleTables("weekday_steps"));
		// The fixed tables follow the service tables: questionnaire data, interaction events,
		// linked sensors and notifications.
		tables.add(new QuestionnaireDataTable());
		tables.add(new UserInteractionEventTable());
		tables.add(new LinkedSensorTable());
		tables.add(new AppNotificationTable());
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Returns null, as in the other projects here without object tables.
		return null;
	}
}
