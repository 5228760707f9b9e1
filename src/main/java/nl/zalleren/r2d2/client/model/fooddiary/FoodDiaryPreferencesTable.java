/*
 * Defines the food_diary_prefs table for preference objects at version 0; unlike the entry table,
 * its constructor does not call setSplitByUser.
 */
package nl.zalleren.r2d2.client.model.fooddiary;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * A table definition for storing {@link FoodDiaryPreferences} objects in
 * the database.
 * 
 */
public class FoodDiaryPreferencesTable extends DatabaseTableDef<FoodDiaryPreferences> {
	public static final String NAME = "food_diary_prefs";
	
	private static final int VERSION = 0;
	
	public FoodDiaryPreferencesTable() {
		super(NAME, FoodDiaryPreferences.class, VERSION);
	}

	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		// No migrations exist, so any stored version is reported as the current one without
		// touching the table.
		return VERSION;
	}
}
