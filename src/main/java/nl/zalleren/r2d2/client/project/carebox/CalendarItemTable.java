/*
 * Defines the per-user "calendar_items" table and its schema upgrades. Each upgrade step handles
 * one version and returns the version it reached: 0 goes to 1, then 1 goes to 2. At the first step
 * the old unsplit table is emptied and split by user, and its action table is emptied as well. The
 * second step adds a localTime index.
 */
package nl.zalleren.r2d2.client.project.carebox;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseActionTable;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

/**
 * Database table definition for {@link CalendarItem} objects.
 */
public class CalendarItemTable extends DatabaseTableDef<CalendarItem> {
	public static final String NAME = "calendar_items";

	private static final int VERSION = 2;

	public CalendarItemTable() {
		super(NAME, CalendarItem.class, VERSION);
		// Gives each user a separate table, which is why upgradeTableV0 checks the table name.
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// A version of 2 or higher falls through and returns VERSION without touching the table.
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		} else {
			return VERSION;
		}
	}

	@Override
	public int upgradeActionTable(int currentVersion, Database database,
			DatabaseActionTable actionTable) throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeActionTableV0(database, actionTable);
		} else {
			// Action tables at any version other than 0 are handled by the base class.
			return super.upgradeActionTable(currentVersion, database,
					actionTable);
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		// Only the unsplit table is cleared and then split by user
		if (!tableName.equals(NAME)) {
			// A per-user table such as "calendar_items_x" just reports version 1 here and is left
			// unchanged.
			return 1;
		}
		// The cast selects the DatabaseCriteria overload of delete, and the null criteria clears
		// every row before the split.
		database.delete(tableName, (DatabaseCriteria)null);
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 1;
	}

	private int upgradeActionTableV0(Database database,
			DatabaseActionTable actionTable) throws DatabaseException {
		// At version 0 the action table is emptied entirely, so its history does not carry over
		// into the upgraded layout.
		database.delete(actionTable.getName(), (DatabaseCriteria)null);
		return 1;
	}

	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		// The index is named "localTime" and covers the column of the same name.
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 2;
	}
}
