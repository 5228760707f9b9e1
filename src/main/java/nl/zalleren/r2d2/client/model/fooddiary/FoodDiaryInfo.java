package nl.zalleren.r2d2.client.model.fooddiary;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Contains information about the table definitions that are needed for the
 * food diary.
 *
 */
public class FoodDiaryInfo {
	public FoodDiaryInfo() {
	}

	/**
	 * Returns a new list of new table definitions on every call, with the entry table first and
	 * the preferences table second.
	 */
	public List<DatabaseTableDef<?>> getTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new FoodDiaryEntryTable());
		tables.add(new FoodDiaryPreferencesTable());
		return tables;
	}
}
