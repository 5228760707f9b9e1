/*
 * Declares the CC2U project: its sensor set and the tables it stores samples in. getSensors builds
 * the sensor list, and getUserSensors passes that list on or withholds it per user.
 * getSampleDatabaseTables gathers tables from the inherited sensor helper and two compat service
 * descriptions into one list.
 */
package nl.zalleren.r2d2.client.project.cc2u;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.compat.LinkedSensorV0Table;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityMeasureCompat;
import nl.zalleren.r2d2.client.model.idss.compat.service.IDSSAutomaticGoalSettingServiceInfoCompat;
import nl.zalleren.r2d2.client.model.idss.compat.service.LRPhysicalActivityServiceInfoCompat;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class CC2UProject extends BaseProject {
	public CC2UProject() {
		super("cc2u", "CC2U");
	}

	@Override
	public List<BaseSensor> getSensors() {
		// A new list holding a new FitbitSensor is built on every call, so callers can change it
		// without affecting each other.
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new FitbitSensor());
		return sensors;
	}

	@Override
	public List<BaseSensor> getUserSensors(String userId) {
		// simulation users get no sensors
		if (userId.startsWith("simuser") && userId.endsWith("@cc2u.lab.example")){
			return null;
		}
		else return this.getSensors();
	}
	
	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> ret = new ArrayList<>();
		ret.addAll(getSensorSampleDatabaseTables());
		// Both compat service calls share one immutable single-element list, so their tables cover
		// only the steps measure.
		List<ActivityMeasureCompat> measures = Collections.singletonList(
				ActivityMeasureCompat.STEPS);
		ret.addAll(new LRPhysicalActivityServiceInfoCompat().
				getSampleTables(measures));
		ret.addAll(new IDSSAutomaticGoalSettingServiceInfoCompat().
				getSampleTables(measures, null));
		ret.add(new LinkedSensorV0Table());
		ret.add(new LinkedSensorTable());
		ret.add(new AppNotificationTable());
		ret.add(new UserInteractionEventTable());
		return ret;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}
}
