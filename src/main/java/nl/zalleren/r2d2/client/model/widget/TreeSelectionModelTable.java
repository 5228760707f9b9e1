package nl.zalleren.r2d2.client.model.widget;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Database table definition for tree selection models.
 */
public class TreeSelectionModelTable
		extends DatabaseTableDef<TreeSelectionModel> {
	private static final int VERSION = 1;

	/**
	 * Constructs a new table.
	 *
	 * @param tableName the name of the table
	 */
	public TreeSelectionModelTable(String tableName) {
		super(tableName, TreeSelectionModel.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String table)
			throws DatabaseException {
		// Only version 0 needs migrating. Any other old version is taken as current.
		if (oldVersion == 0) {
			return upgradeTableV0(db, table);
		}
		return VERSION;
	}

	/**
	 * Replaces the json column with a new column of type TEXT_MB4 and copies
	 * the existing JSON strings into it.
	 */
	private int upgradeTableV0(Database db, String table)
			throws DatabaseException {
		// Rows are read before the columns change, so the old json values are captured.
		List<Map<String,Object>> maps = db.selectMaps(table, null, 0, null);
		// newJson is dropped before it is added, so a column left behind earlier does not collide.
		db.dropColumn(table, "newJson");
		db.addColumn(table, new DatabaseColumnDef("newJson", DatabaseType.TEXT_MB4));
		for (Map<String,Object> map : maps) {
			// Set JSON string in new column
			DatabaseCriteria crit = new DatabaseCriteria.Equal("id",
					(String)map.get("id"));
			Map<String,Object> updateMap = new LinkedHashMap<>();
			updateMap.put("newJson", map.get("json"));
			db.update(table, crit, updateMap);
		}
		// Replace old JSON column
		db.renameColumn(table, "json", "oldJson");
		db.renameColumn(table, "newJson", "json");
		db.dropColumn(table, "oldJson");
		return VERSION;
	}
}
