/*
 * Configures the VKB project with a Mox2Sensor and a FitbitSensor left at its default settings.
 * Its sample table list is the inherited sensor tables plus linked sensor, user interaction and
 * notification tables. No object tables are declared, and getObjectDatabaseTables returns null.
 */
package nl.zalleren.r2d2.client.project.vkb;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.compat.LinkedSensorV0Table;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2Sensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class VKBProject extends BaseProject {
	public VKBProject() {
		super("vkb", "VKB");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> result = new ArrayList<>();
		result.add(new Mox2Sensor());
		// No retrieval setters are called here, unlike in SmartWorkProject, so this sensor keeps
		// whatever its constructor sets.
		result.add(new FitbitSensor());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.addAll(getSensorSampleDatabaseTables());
		// Lists LinkedSensorV0Table from the compat package alongside LinkedSensorTable; VKB is
		// the only project here that includes it.
		result.add(new LinkedSensorV0Table());
		result.add(new LinkedSensorTable());
		result.add(new UserInteractionEventTable());
		result.add(new AppNotificationTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "users-four.example";
	}
}
