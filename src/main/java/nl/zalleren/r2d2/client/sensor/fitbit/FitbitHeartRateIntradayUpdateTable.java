/*
 * Stores FitbitResourceUpdateSample rows in fitbit_heart_intraday_updates, split by user, at
 * schema version 1; its only upgrade step indexes queriedDate.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The table definition for heart rate intraday updates from the Fitbit API.
 */
public class FitbitHeartRateIntradayUpdateTable extends
		DatabaseTableDef<FitbitResourceUpdateSample> {
	public static final String NAME = "fitbit_heart_intraday_updates";

	private static final int VERSION = 1;

	public FitbitHeartRateIntradayUpdateTable() {
		super(NAME, FitbitResourceUpdateSample.class, VERSION);
		
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// A version-0 table gets the queriedDate index and moves to 1; version 1 or any other
		// value returns 1 unchanged.
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else {
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("queriedDate",
				"queriedDate"));
		return 1;
	}
}
