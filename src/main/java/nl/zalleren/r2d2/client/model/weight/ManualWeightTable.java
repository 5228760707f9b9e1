/*
 * Defines the manual_weight table of IntSample rows at schema version 0, split by user, with no
 * upgrade steps: upgradeTable returns 0 for any old version without touching the table.
 */
package nl.zalleren.r2d2.client.model.weight;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class ManualWeightTable extends DatabaseTableDef<IntSample> {
	public static final String NAME = "manual_weight";
	
	private static final int VERSION = 0;
	
	public ManualWeightTable() {
		super(NAME, IntSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		return VERSION;
	}
}
