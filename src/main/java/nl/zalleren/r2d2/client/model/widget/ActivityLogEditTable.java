/*
 * Defines the activity_log_edits table of ActivityLogEdit rows, split by user, at schema version
 * 2. Upgrades go one version per upgradeTable call: from 0 the oldLog and newLog contents are
 * moved into TEXT_MB4 columns of the same names, and from 1 a localTime index is created.
 */
package nl.zalleren.r2d2.client.model.widget;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

public class ActivityLogEditTable extends DatabaseTableDef<ActivityLogEdit> {
	public static final String NAME = "activity_log_edits";
	
	private static final int VERSION = 2;
	
	public ActivityLogEditTable() {
		super(NAME, ActivityLogEdit.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		if (oldVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (oldVersion == 1) {
			return upgradeTableV1(database, tableName);
		}
		return VERSION;
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		// All rows are read before the schema changes, so their oldLog and newLog values survive
		// the column swap below.
		List<Map<String, Object>> rows = database.selectMaps(tableName, null,
				0, new DatabaseSort("utcTime", true));
		// Dropping first means the added columns start empty even if columns with these names
		// already exist.
		database.dropColumn(tableName, "newOldLog");
		database.dropColumn(tableName, "newNewLog");
		database.addColumn(tableName, new DatabaseColumnDef("newOldLog",
				DatabaseType.TEXT_MB4));
		database.addColumn(tableName, new DatabaseColumnDef("newNewLog",
				DatabaseType.TEXT_MB4));
		for (Map<String, Object> row : rows) {
			DatabaseCriteria crit = new DatabaseCriteria.Equal("id", (String)
					row.get("id"));
			Map<String, Object> updates = new LinkedHashMap<>();
			updates.put("newOldLog", row.get("oldLog"));
			updates.put("newNewLog", row.get("newLog"));
			database.update(tableName, crit, updates);
		}
		// Swaps each new column into place: the old one is moved aside, the new one takes its
		// name, then the old one is dropped; this order frees the name before it is reused.
		database.renameColumn(tableName, "oldLog", "oldOldLog");
		database.renameColumn(tableName, "newOldLog", "oldLog");
		database.dropColumn(tableName, "oldOldLog");
		database.renameColumn(tableName, "newLog", "oldNewLog");
		database.renameColumn(tableName, "newNewLog", "newLog");
		database.dropColumn(tableName, "oldNewLog");
		return 1;
	}
	
	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 2;
	}
}
