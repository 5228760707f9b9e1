/*
 * Defines the bionic_suunto_steps_day table of integer samples, with split-by-user on, at schema
 * version 0, so it needs no migration.
 */
package nl.zalleren.r2d2.client.sensor.bionicsuunto;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class BionicSuuntoStepsDayTable extends DatabaseTableDef<IntSample> {
	public static final String NAME = "bionic_suunto_steps_day";
	
	private static final int VERSION = 0;

	public BionicSuuntoStepsDayTable() {
		super(NAME, IntSample.class, VERSION);
		
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// Every current version, including unexpected ones, is answered with 0 and leaves the
		// database untouched.
		return VERSION;
	}
}
