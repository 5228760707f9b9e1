/*
 * Lists the table definitions the activity simulation uses; each getTables call builds a new list
 * holding one new SimulationStepsTable.
 */
package nl.zalleren.r2d2.client.model.sim.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sim.activity.SimulationStepsTable;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class ActivitySimulationServiceInfo {
	public List<DatabaseTableDef<?>> getTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new SimulationStepsTable());
		return tables;
	}
}
