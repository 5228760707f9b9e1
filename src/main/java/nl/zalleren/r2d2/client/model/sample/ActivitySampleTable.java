/*
 * Defines the activity table, whose rows are UShortSample objects, at schema version 2. Upgrades
 * go one version per upgradeTable call: version 0 drops the localTime index, and version 1 creates
 * it again.
 */
package nl.zalleren.r2d2.client.model.sample;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class ActivitySampleTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "activity";
	
	private static final int VERSION = 2;
	
	public ActivitySampleTable() {
		super(NAME, UShortSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		// Each step returns the version it reaches, so an oldVersion of 0 yields 1, not 2; any
		// other oldVersion returns VERSION without touching the table.
		if (oldVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (oldVersion == 1) {
			return upgradeTableV1(database, tableName);
		}
		return VERSION;
	}
	
	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.dropIndex(tableName, "localTime");
		return 1;
	}
	
	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 2;
	}
}
