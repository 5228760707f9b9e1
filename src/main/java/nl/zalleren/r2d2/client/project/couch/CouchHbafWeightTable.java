/*
 * Defines the user-split table couch_hbaf_weight holding FloatSample values at schema version 0.
 */
package nl.zalleren.r2d2.client.project.couch;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class CouchHbafWeightTable extends DatabaseTableDef<FloatSample> {
	public static final String NAME = "couch_hbaf_weight";
	
	private static final int VERSION = 0;

	public CouchHbafWeightTable() {
		super(NAME, FloatSample.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * Reports version 0 for any oldVersion and leaves the database unchanged.
	 */
	@Override
	public int upgradeTable(int oldVersion, Database database,
			String collectionName) throws DatabaseException {
		// TODO implement
		return 0;
	}
}
