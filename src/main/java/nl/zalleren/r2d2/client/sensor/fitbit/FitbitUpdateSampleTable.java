/*
 * Defines the "fitbit_updates_v1" table for update samples at version 1. An upgrade from version 0
 * adds an index on localTime.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * A database table for {@link FitbitUpdateSample}.
 *
 */
public class FitbitUpdateSampleTable
		extends DatabaseTableDef<FitbitUpdateSample> {
	public static final String NAME = "fitbit_updates_v1";

	private static final int VERSION = 1;

	public FitbitUpdateSampleTable() {
		super(NAME, FitbitUpdateSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String table)
			throws DatabaseException {
		// A version 0 table gets the localTime index and is then reported as version 1.
		if (oldVersion == 0) {
			return upgradeTableV0(database, table);
		}
		// Any other old version needs no change.
		return VERSION;
	}

	private int upgradeTableV0(Database database, String table)
			throws DatabaseException {
		database.createIndex(table, new DatabaseIndex("localTime", "localTime"));
		return 1;
	}
}
