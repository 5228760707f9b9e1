/*
 * Configures the Virtual Coach project with no sensors. It stores the tables reported by
 * WoolServiceInfo plus linked sensor and notification tables. Unlike the other projects here, it
 * keeps the inherited getUsernameDomain.
 */
package nl.zalleren.r2d2.client.project.virtualcoach;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class VirtualCoachProject extends BaseProject {
	public VirtualCoachProject() {
		super("virtualcoach", "Virtual Coach");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// The Wool service tables come first, followed by the two fixed tables.
		result.addAll(new WoolServiceInfo().getTables());
		result.add(new LinkedSensorTable());
		result.add(new AppNotificationTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}
}
