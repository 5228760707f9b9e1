package nl.zalleren.r2d2.dao;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves the rows of a table that was stored in one physical table to the
 * per-user tables, for use in an upgrade step of a table that is split by
 * user.
 */
public class UpgradeTableSplitByUser {

	/**
	 * Moves the rows of each user from the physical table with the name of
	 * the table definition to the per-user table, which is created with the
	 * current version of the table definition if it does not exist. Rows
	 * without user stay in the table. Rows are inserted before they are
	 * deleted. Columns that the per-user table does not have are skipped.
	 * No actions are recorded and no events are fired.
	 *
	 * @param db the database
	 * @param table the table definition
	 * @throws DatabaseException if a database error occurs
	 */
	public static void upgradeSplit(Database db, DatabaseTableDef<?> table)
			throws DatabaseException {
		String name = table.getName();
		if (db.getTableDef(name) == null)
			db.initTable(table);
		Map<String,List<Map<String,Object>>> userRows = new LinkedHashMap<>();
		for (Map<String,Object> row : db.selectDbMaps(name, null, 0, null)) {
			Object user = row.get("user");
			if (user == null)
				continue;
			List<Map<String,Object>> list = userRows.get(user.toString());
			if (list == null) {
				list = new ArrayList<>();
				userRows.put(user.toString(), list);
			}
			list.add(row);
		}
		for (String user : userRows.keySet()) {
			String userTable = db.getUserPhysicalTable(name, user);
			List<String> columns = db.selectDbColumns(userTable);
			List<Map<String,Object>> rows = new ArrayList<>();
			for (Map<String,Object> row : userRows.get(user)) {
				Map<String,Object> newRow = new LinkedHashMap<>(row);
				newRow.keySet().retainAll(columns);
				rows.add(newRow);
			}
			db.insertDb(userTable, rows);
			db.deleteDb(name, new DatabaseCriteria.Equal("user", user));
		}
	}
}
