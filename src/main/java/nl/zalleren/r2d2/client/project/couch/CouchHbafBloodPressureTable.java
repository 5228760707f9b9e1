/*
 * Defines the table couch_hbaf_bloodpressure for CouchHbafBloodPressureSample records at schema
 * version 0. Unlike the other Couch tables, it does not call setSplitByUser.
 */
package nl.zalleren.r2d2.client.project.couch;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class CouchHbafBloodPressureTable extends
		DatabaseTableDef<CouchHbafBloodPressureSample> {
	public static final String NAME = "couch_hbaf_bloodpressure";
	
	private static final int VERSION = 0;
	
	public CouchHbafBloodPressureTable() {
		super(NAME, CouchHbafBloodPressureSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
			String collectionName) throws DatabaseException {
		// Reports version 0 for any oldVersion and leaves the database unchanged.
		return 0;
	}
}
