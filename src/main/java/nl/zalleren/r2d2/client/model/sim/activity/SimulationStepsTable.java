/*
 * Defines the simulation_steps table, whose rows are UShortSample objects, at schema version 0. It
 * has no upgrade steps: upgradeTable leaves the table untouched and returns 0 whatever old version
 * it gets.
 */
package nl.zalleren.r2d2.client.model.sim.activity;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SimulationStepsTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "simulation_steps";
	
	private static final int VERSION = 0;
	
	public SimulationStepsTable() {
		super(NAME, UShortSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		return VERSION;
	}
	
}
