/*
 * Defines the table of daily IMA values for MOX2, holding int samples and marked as split by user.
 */
package nl.zalleren.r2d2.client.sensor.mox2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class Mox2ImaDayTable extends DatabaseTableDef<IntSample> {
	public static final String NAME = "mox2_ima_days";
	
	private static final int VERSION = 0;
	
	public Mox2ImaDayTable() {
		super(NAME, IntSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		// Version 0 has no migration steps, so the current version is returned for any old
		// version.
		return VERSION;
	}
}
