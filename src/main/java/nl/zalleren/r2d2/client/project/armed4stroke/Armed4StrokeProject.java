/*
 * Defines the armed4stroke project. Its only sensor is a Mox2Sensor. Its sample storage is the
 * sensor's own tables followed by the app notification and linked sensor tables. It returns null
 * for object tables, so callers must check for null before using that result.
 */
package nl.zalleren.r2d2.client.project.armed4stroke;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2Sensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class Armed4StrokeProject extends BaseProject {

	public Armed4StrokeProject() {
		super("armed4stroke", "Armed4Stroke");
	}

	@Override
	public List<BaseSensor> getSensors() {
		// Builds a fresh list holding a new Mox2Sensor on every call, so callers never share
		// sensor instances.
		List<BaseSensor> result = new ArrayList<>();
		result.add(new Mox2Sensor());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// Sensor tables come first, then the two project-level tables are appended after them.
		result.addAll(getSensorSampleDatabaseTables());
		result.add(new AppNotificationTable());
		result.add(new LinkedSensorTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "project-one.vendor.example";
	}
}
