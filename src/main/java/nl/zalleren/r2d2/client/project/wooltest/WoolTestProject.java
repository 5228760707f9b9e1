/*
 * Configures the "wooltest" project, whose sample tables combine those declared by WoolServiceInfo
 * with test-file, test-variable, linked-sensor and notification tables. It declares no sensors and
 * no object tables.
 */
package nl.zalleren.r2d2.client.project.wooltest;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.wool.WoolTestFileTable;
import nl.zalleren.r2d2.client.model.wool.WoolTestVariablesTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class WoolTestProject extends BaseProject {
	public WoolTestProject() {
		super("wooltest", "WOOL Test");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> list = new ArrayList<>();
		// A new WoolServiceInfo is built only to read its table list.
		list.addAll(new WoolServiceInfo().getTables());
		list.add(new WoolTestFileTable());
		list.add(new WoolTestVariablesTable());
		list.add(new LinkedSensorTable());
		list.add(new AppNotificationTable());
		return list;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Returns null rather than an empty list, so callers must check for null; getSensors does
		// the same.
		return null;
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}
}
