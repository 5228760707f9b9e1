/*
 * Declares the FRAIL project, which returns null for sensors and sample tables, so object tables
 * are its only non-null table list.
 */
package nl.zalleren.r2d2.client.project.frail;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class FrailProject extends BaseProject {
	public FrailProject() {
		super("frail", "FRAIL");
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		return null;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Three agent model tables are made from the one class, one per type constant; for the
		// user type the table name becomes yarrdn_user_model.
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new YARRDNAgentModelTable(
				YARRDNAgentModelTable.TYPE_INTERACTION));
		tables.add(new YARRDNAgentModelTable(
				YARRDNAgentModelTable.TYPE_QUESTIONNAIRE));
		tables.add(new YARRDNAgentModelTable(
				YARRDNAgentModelTable.TYPE_USER));
		return tables;
	}
}
