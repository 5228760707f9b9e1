/*
 * Declares the Council of Coaches project with a single Fitbit sensor and the sample tables it
 * stores. getUserSensors is not overridden here, so per-user sensors come from the inherited
 * BaseProject method.
 */
package nl.zalleren.r2d2.client.project.couch;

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

public class CouchProject extends BaseProject {
	public CouchProject() {
		super("couch", "Council of Coaches");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new FitbitSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> ret = new ArrayList<>();
		// Tables are gathered in a fixed order: first the inherited sensor tables, then the WOOL,
		// food diary and activity simulation service tables, and last the project's own tables.
		ret.addAll(getSensorSampleDatabaseTables());
		ret.addAll(new WoolServiceInfo().getTables());
		ret.addAll(new FoodDiaryInfo().getTables());
		ret.addAll(new ActivitySimulationServiceInfo().getTables());
		// Adds three tables, one per entry in TYPES: couch_hbaf_physical, couch_hbaf_social and
		// couch_hbaf_short_term_behaviour.
		for (String type : CouchHbafDataTable.TYPES) {
			ret.add(new CouchHbafDataTable(type));
		}
		ret.add(new CouchHbafWeightTable());
		ret.add(new CouchHbafBloodPressureTable());
		ret.add(new CouchNodeProbabilitiesTable());
		ret.add(new LinkedSensorTable());
		ret.add(new AppNotificationTable());
		return ret;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// No object tables are declared, and the result is null, not an empty list.
		return null;
	}
}
