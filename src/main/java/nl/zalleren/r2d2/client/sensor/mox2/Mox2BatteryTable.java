/*
 * Defines the MOX2 battery table, which holds unsigned short samples and is marked as split by
 * user.
 */
package nl.zalleren.r2d2.client.sensor.mox2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class Mox2BatteryTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "mox2_battery";
	
	private static final int VERSION = 0;
	
	public Mox2BatteryTable() {
		super(NAME, UShortSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		// At version 0 there are no migration steps, so any old version is reported as already
		// current.
		return VERSION;
	}
}
