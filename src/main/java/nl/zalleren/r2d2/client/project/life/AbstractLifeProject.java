/*
 * Shared definition behind the LIFE projects, which differ only in the name and label they pass
 * in. It reports one PromoveMini sensor and declares no object tables. Its sample tables come from
 * that sensor, an activity goal table, a user interaction event table and two compat services.
 */
package nl.zalleren.r2d2.client.project.life;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityMeasureCompat;
import nl.zalleren.r2d2.client.model.idss.compat.service.IDSSAutomaticGoalSettingServiceInfoCompat;
import nl.zalleren.r2d2.client.model.idss.compat.service.LRPhysicalActivityServiceInfoCompat;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.promovemini.PromoveMiniSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public abstract class AbstractLifeProject extends BaseProject {
	protected AbstractLifeProject(String name, String label) {
		super(name, label);
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new PromoveMiniSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		// A separate sensor instance from the one in getSensors is created here only to get its
		// sample tables.
		tables.addAll(new PromoveMiniSensor().getSampleTables());
		tables.add(new LifeActivityGoalTable());
		tables.add(new UserInteractionEventTable());
		// Both compat services are asked only for tables of the IMA measure, through one immutable
		// single-element list.
		List<ActivityMeasureCompat> requestMeasures = Collections.singletonList(
				ActivityMeasureCompat.IMA);
		tables.addAll(new LRPhysicalActivityServiceInfoCompat()
				.getSampleTables(requestMeasures));
		tables.addAll(new IDSSAutomaticGoalSettingServiceInfoCompat()
				.getSampleTables(requestMeasures, null));
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}
}
