/*
 * Configures the SmartWork Bionic project with a single Mox2Sensor. Its sample table list starts
 * with the inherited sensor tables, followed by linked sensor, user interaction, notification and
 * questionnaire tables. Unlike SmartWorkProject, it adds no service or food diary tables.
 */
package nl.zalleren.r2d2.client.project.smartworkbionic;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2Sensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SmartWorkBionicProject extends BaseProject {
	public SmartWorkBionicProject() {
		super("smartworkbionic", "SmartWork Bionic");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> result = new ArrayList<>();
		// A new list and a new Mox2Sensor are created on each call.
		result.add(new Mox2Sensor());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// The inherited sensor tables are added first, so they come before the fixed tables.
		result.addAll(getSensorSampleDatabaseTables());
		result.add(new LinkedSensorTable());
		result.add(new UserInteractionEventTable());
		result.add(new AppNotificationTable());
		result.add(new QuestionnaireDataTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Returns null rather than an empty list, as the other projects here do.
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "users-two.example";
	}
}
