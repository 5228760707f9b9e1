/*
 * Defines the food diary table for entry objects, split by user, and migrates it one step per
 * call: at version 0 a foodDbId string column is added, at version 1 that column is dropped again.
 */
package nl.zalleren.r2d2.client.model.fooddiary;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * A table definition for storing {@link FoodDiaryEntry} objects in
 * the database.
 * 
 */
public class FoodDiaryEntryTable extends DatabaseTableDef<FoodDiaryEntry> {
	public static final String NAME = "food_diary";
	
	private static final int VERSION = 2;
	
	public FoodDiaryEntryTable() {
		super(NAME, FoodDiaryEntry.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		// Each branch runs one step and returns the version it reached, so a table at 0 comes back
		// as 1, not 2.
		if (version == 0) {
			return upgradeTableV0(database, tableName);
		} else if (version == 1) {
			return upgradeTableV1(database, tableName);
		} else {
			// Version 2 and any other value need no change and report the current version.
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.addColumn(tableName, new DatabaseColumnDef("foodDbId",
				DatabaseType.STRING));
		return 1;
	}

	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		database.dropColumn(tableName, "foodDbId");
		return 2;
	}
}
