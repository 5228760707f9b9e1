/*
 * Describes the "holobalance" project to the base project class: one Fitbit sensor, that sensor's
 * sample tables plus four further sample tables, no object tables, and a fixed username domain.
 * Each call to getSensors or getSampleDatabaseTables builds new lists and new instances.
 */
package nl.zalleren.r2d2.client.project.holobalance;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class HolobalanceProject extends BaseProject {
	public HolobalanceProject() {
		super("holobalance", "Holobalance");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new FitbitSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		// Appends to the list the base class returns, so that list must accept additions.
		List<DatabaseTableDef<?>> tables = getSensorSampleDatabaseTables();
		tables.add(new HolobalanceSampleTable());
		tables.add(new LinkedSensorTable());
		tables.add(new UserInteractionEventTable());
		tables.add(new AppNotificationTable());
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// No object tables are declared; null is returned rather than an empty list.
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "users.example";
	}
}
