/*
 * Defines the android_accel_ima_minutes table of unsigned-short samples, with split-by-user on, at
 * schema version 3. upgradeTable picks one step from the stored version, and each step returns the
 * version it leaves the table at. Going from 0 to 3 therefore takes three calls: drop the
 * localTime index, split by user, then recreate the localTime index.
 */
package nl.zalleren.r2d2.client.sensor.androidaccelerometer;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class AndroidAccelerometerImaMinuteTable extends
		DatabaseTableDef<UShortSample> {
	public static final String NAME = "android_accel_ima_minutes";
	
	private static final int VERSION = 3;

	public AndroidAccelerometerImaMinuteTable() {
		super(NAME, UShortSample.class, VERSION);
		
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
			// Version 3, any higher value and any negative value all land here and report 3
			// without touching the database.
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
		// Only the table named exactly NAME is split; any other table name just has its version
		// moved to 2.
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
