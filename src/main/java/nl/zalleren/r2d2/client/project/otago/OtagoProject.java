/*
 * Declares a project that passes the strings "otago" and "Otago" to BaseProject and answers all
 * three table and sensor lookups with null rather than an empty list.
 */
package nl.zalleren.r2d2.client.project.otago;

import java.util.List;

import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class OtagoProject extends BaseProject {
	public OtagoProject() {
		super("otago", "Otago");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		return null;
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
