/*
 * Defines the table "intervention_registrations" for InterventionRegistration records at schema
 * version 2 and upgrades older tables one step per call. At version 0 the table gains a TEXT
 * "notification" column and moves to version 1. At version 1, the table named exactly NAME
 * receives the rows of every per-user copy. Any other table name at version 1 is passed to
 * dropCachedDbTable. Both paths return 2.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;
import nl.zalleren.r2d2.dao.UserTableKey;
import nl.zalleren.r2d2.dao.UserTableKeyTable;

public class InterventionRegistrationTable
		extends DatabaseTableDef<InterventionRegistration> {
	public static final String NAME = "intervention_registrations";
	
	private static final int VERSION = 2;
	
	public InterventionRegistrationTable() {
		super(NAME, InterventionRegistration.class, VERSION);
		
		// Not split by user, so all registrations share one table; per-user copies named NAME +
		// "__" + key are merged into it by the version 1 upgrade.
		setSplitByUser(false);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		// Each call moves at most one step and returns the version it reached, e.g. 0 gives 1 and
		// 1 gives 2; any other old version returns VERSION unchanged.
		if (oldVersion == 0) {
			return upgradeTableV0(db, tableName);
		} else if (oldVersion == 1) {
			return upgradeTableV1(db, tableName);
		}
		return VERSION;
	}
	
	private int upgradeTableV0(Database db, String tableName)
			throws DatabaseException {
		DatabaseColumnDef column = new DatabaseColumnDef("notification",
				DatabaseType.TEXT);
		// Adds only the column that version 1 introduced, which matches the notification TEXT
		// field of InterventionRegistration.
		db.addColumn(tableName, column);
		return 1;
	}
	
	private int upgradeTableV1(Database db, String tableName)
			throws DatabaseException {
		if (tableName.equals(NAME)) {
			copyFromUserTables(db);
		} else {
			db.dropCachedDbTable(tableName);
		}
		return VERSION;
	}
	
	/**
	 * Collects every key stored in the user-table-key table for NAME, so key "abc" gives the old
	 * table "intervention_registrations__abc". It then inserts the rows that selectMaps returns
	 * for each old table into NAME.
	 */
	private void copyFromUserTables(Database db) throws DatabaseException {
		List<String> oldTables = new ArrayList<>();
		DatabaseCriteria.Equal tableCriteria = new DatabaseCriteria.Equal(
				"table", NAME);
		UserTableKeyTable keyTable = new UserTableKeyTable();
		for (UserTableKey key : db.select(keyTable, tableCriteria, 0,
				null)) {
			oldTables.add(NAME + "__" + key.getKey());
		}
		// convertValue retypes the selected rows as a list of string-keyed maps, which is the form
		// insertMaps takes.
		ObjectMapper mapper = new ObjectMapper();
		for (String tableName : oldTables) {
			db.insertMaps(NAME, mapper.convertValue(db.selectMaps(tableName,
					null, 0, null),
					new TypeReference<List<Map<String, Object>>>() {}));
		}
	}
}
