/*
 * Defines the fitbit_activities_goals table of FitbitActivityGoalsSample rows, split by user, at
 * schema version 3. Each upgradeTable call runs one step and returns the version reached: 0 drops
 * the localTime index, 1 runs the user split, and 2 recreates the localTime index. A version-0
 * table therefore needs three calls.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class FitbitActivityGoalsSampleTable extends
		DatabaseTableDef<FitbitActivityGoalsSample> {
	public static final String NAME = "fitbit_activities_goals";
	
	private static final int VERSION = 3;

	public FitbitActivityGoalsSampleTable() {
		super(NAME, FitbitActivityGoalsSample.class, VERSION);
		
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
		} else {
			// Version 3 or any other unmatched value returns 3 with no database work.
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
		// The split runs only for the table whose name equals NAME; any other name just advances
		// to version 2.
		if (!tableName.equals(NAME)) {
			return 2;
		}
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 2;
	}
	
	private int upgradeTableV2(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 3;
	}
}
