/*
 * Defines the fitbit_updates table for FitbitUpdateSampleV0 at version 2. upgradeTable advances
 * the table one step per call: from 0 it drops the localTime index and reports 1, and from 1 it
 * creates that index again and reports 2. Any other old version is reported as current.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.compat;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Database table for the old {@link FitbitUpdateSampleV0}.
 */
public class FitbitUpdateSampleV0Table
		extends DatabaseTableDef<FitbitUpdateSampleV0> {
	public static final String NAME = "fitbit_updates";

	private static final int VERSION = 2;

	public FitbitUpdateSampleV0Table() {
		super(NAME, FitbitUpdateSampleV0.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		// Each step returns the version it reached, not VERSION, so a table at 0 reports 1 after
		// this call and not 2.
		if (oldVersion == 0) {
			return upgradeTableV0(db, tableName);
		} else if (oldVersion == 1) {
			return upgradeTableV1(db, tableName);
		} else {
			return VERSION;
		}
	}

	private int upgradeTableV0(Database db, String tableName)
			throws DatabaseException {
		db.dropIndex(tableName, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database db, String tableName)
			throws DatabaseException {
		db.createIndex(tableName, new DatabaseIndex("localTime", "localTime"));
		return 2;
	}
}
