/*
 * Defines the fitbit_activities_intraday_updates table of FitbitResourceUpdateSample rows, split
 * by user, at schema version 5. upgradeTable runs a single step per call, chosen by the stored
 * version, and returns the next version. The steps, in order, drop the localTime index, add the
 * lastSampleTime LONG column, recreate the localTime index, split by user, and index queriedDate,
 * so a version-0 table needs five calls.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class FitbitActivityIntradayUpdateTable extends
		DatabaseTableDef<FitbitResourceUpdateSample> {
	public static final String NAME = "fitbit_activities_intraday_updates";
	
	private static final int VERSION = 5;

	public FitbitActivityIntradayUpdateTable() {
		super(NAME, FitbitResourceUpdateSample.class, VERSION);
		
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		} else if (currentVersion == 2) {
			return upgradeTableV2(database, tableName);
		} else if (currentVersion == 3) {
			return upgradeTableV3(database, tableName);
		} else if (currentVersion == 4) {
			return upgradeTableV4(database, tableName);
		} else {
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.dropIndex(tableName, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		// The LONG type matches the nullable Long lastSampleTime field of
		// FitbitResourceUpdateSample.
		database.addColumn(tableName, new DatabaseColumnDef("lastSampleTime",
				DatabaseType.LONG));
		return 2;
	}

	private int upgradeTableV2(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 3;
	}

	private int upgradeTableV3(Database database, String tableName)
			throws DatabaseException {
		// A table with any name other than NAME skips the split and moves to version 4, so the
		// queriedDate index step still runs on it.
		if (!tableName.equals(NAME)) {
			return 4;
		}
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 4;
	}

	private int upgradeTableV4(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("queriedDate",
				"queriedDate"));
		return 5;
	}
}
