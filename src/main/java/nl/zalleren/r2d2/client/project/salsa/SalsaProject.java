/*
 * Passes the identifiers "salsa" and "Salsa" to the base project and otherwise declares nothing.
 * The sensor list and both table lists are returned as null, not as empty lists.
 */
package nl.zalleren.r2d2.client.project.salsa;

import java.util.List;

import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SalsaProject extends BaseProject {
	public SalsaProject() {
		super("salsa", "Salsa");
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		return null;
	}
}
