/*
 * Defines the MOX2 per-minute IMA table and migrates it to version 3 one step at a time. Each
 * upgradeTable call performs a single step and returns the version it reached, so going from 0 to
 * 3 takes three calls. Step 0 drops the localTime index, step 1 splits the table by user, and step
 * 2 recreates the localTime index.
 */
package nl.zalleren.r2d2.client.sensor.mox2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class Mox2ImaMinuteTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "mox2_ima_minutes";
	
	private static final int VERSION = 3;
	
	public Mox2ImaMinuteTable() {
		super(NAME, UShortSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		if (oldVersion == 0) {
			return upgradeTableV0(database, tableName);
		}
		if (oldVersion == 1) {
			return upgradeTableV1(database, tableName);
		}
		if (oldVersion == 2) {
			return upgradeTableV2(database, tableName);
		}
		
		// Version 3, and any version not handled above, is treated as current.
		return VERSION;
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.dropIndex(tableName, "localTime");
		return 1;
	}
	
	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		// Only the table under its base name is split; a table with any other name skips the split
		// but is still reported as version 2.
		if (!tableName.equals(NAME)) {
			return 2;
		}
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 2;
	}
	
	private int upgradeTableV2(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName,
				new DatabaseIndex("localTime", "localTime"));
		return VERSION;
	}
}
