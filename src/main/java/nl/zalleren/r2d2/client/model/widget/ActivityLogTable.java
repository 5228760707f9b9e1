/*
 * Defines the activity_log table of ActivityLog rows, split by user, at schema version 1. Its one
 * upgrade step, from version 0, moves activityText and annotations into TEXT_MB4 columns that keep
 * their names and values; any other old version returns 1 unchanged.
 */
package nl.zalleren.r2d2.client.model.widget;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

public class ActivityLogTable extends DatabaseTableDef<ActivityLog> {
	public static final String NAME = "activity_log";
	
	private static final int VERSION = 1;
	
	public ActivityLogTable() {
		super(NAME, ActivityLog.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		if (oldVersion == 0) {
			return upgradeTableV0(database, tableName);
		}
		return VERSION;
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		// Rows are read before any column changes, so their text and annotations can be copied
		// back afterwards.
		List<Map<String, Object>> rows = database.selectMaps(tableName, null,
				0, new DatabaseSort("utcTime", true));
		// Any columns already using the temporary names are dropped, so the added ones start
		// empty.
		database.dropColumn(tableName, "newActivityText");
		database.dropColumn(tableName, "newAnnotations");
		database.addColumn(tableName, new DatabaseColumnDef("newActivityText",
				DatabaseType.TEXT_MB4));
		database.addColumn(tableName, new DatabaseColumnDef("newAnnotations",
				DatabaseType.TEXT_MB4));
		for (Map<String, Object> row : rows) {
			DatabaseCriteria crit = new DatabaseCriteria.Equal("id", (String)
					row.get("id"));
			Map<String, Object> updates = new LinkedHashMap<>();
			updates.put("newActivityText", row.get("activityText"));
			updates.put("newAnnotations", row.get("annotations"));
			database.update(tableName, crit, updates);
		}
		// Each column is renamed aside before the copy takes its name, and it is dropped only
		// after the swap.
		database.renameColumn(tableName, "activityText", "oldActivityText");
		database.renameColumn(tableName, "newActivityText", "activityText");
		database.dropColumn(tableName, "oldActivityText");
		database.renameColumn(tableName, "annotations", "oldAnnotations");
		database.renameColumn(tableName, "newAnnotations", "annotations");
		database.dropColumn(tableName, "oldAnnotations");
		return 1;
	}
}
