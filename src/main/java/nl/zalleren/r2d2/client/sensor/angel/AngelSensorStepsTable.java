/*
 * Defines the angelsensor_steps table of unsigned-short samples at schema version 2; unlike the
 * other tables here, it never calls setSplitByUser. Each upgrade call runs one step: version 0
 * drops the localTime index and returns 1, and version 1 recreates it and returns 2.
 */
package nl.zalleren.r2d2.client.sensor.angel;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class AngelSensorStepsTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "angelsensor_steps";
	
	private static final int VERSION = 2;

	public AngelSensorStepsTable() {
		super(NAME, UShortSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		} else {
			// Version 2 or any unmatched value maps straight to 2 with no database work.
			return VERSION;
		}
	}

	/**
	 * Drops the localTime index.
	 * 
	 * @param database the database
	 * @param tableName the table name
	 * @return the new table version
	 * @throws DatabaseException if accessing the database fails
	 */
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
