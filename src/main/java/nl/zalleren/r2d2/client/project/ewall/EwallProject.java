/*
 * Declares the eWALL project, with a Fitbit sensor as its only sensor and a sample table list
 * gathered from the sensors, several service info objects and fixed tables; it has no object
 * tables.
 */
package nl.zalleren.r2d2.client.project.ewall;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryInfo;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.sim.service.ActivitySimulationServiceInfo;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class EwallProject extends BaseProject {
	public EwallProject() {
		super("ewall", "eWALL");
	}

	@Override
	public List<BaseSensor> getSensors() {
		// A new list is built on each call, so each caller gets its own list.
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new FitbitSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		// Order of the list: inherited sensor tables, then the tables of the WOOL, food diary and
		// activity simulation services, then the couch node, linked sensor and notification
		// tables.
		tables.addAll(getSensorSampleDatabaseTables());
		tables.addAll(new WoolServiceInfo().getTables());
		tables.addAll(new FoodDiaryInfo().getTables());
		tables.addAll(new ActivitySimulationServiceInfo().getTables());
		tables.add(new CouchNodeProbabilitiesTable());
		tables.add(new LinkedSensorTable());
		tables.add(new AppNotificationTable());
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}
}
