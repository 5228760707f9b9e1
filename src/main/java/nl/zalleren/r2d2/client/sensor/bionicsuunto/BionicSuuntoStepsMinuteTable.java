/*
 * Defines the bionic_suunto_steps_minute table of integer samples, with split-by-user turned on,
 * at schema version 0.
 */
package nl.zalleren.r2d2.client.sensor.bionicsuunto;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class BionicSuuntoStepsMinuteTable extends
		DatabaseTableDef<IntSample> {
	public static final String NAME = "bionic_suunto_steps_minute";
	
	private static final int VERSION = 0;

	public BionicSuuntoStepsMinuteTable() {
		super(NAME, IntSample.class, VERSION);
		
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// No upgrade steps exist, so any stored version maps to 0 and the database and table are
		// left unchanged.
		return VERSION;
	}
}
