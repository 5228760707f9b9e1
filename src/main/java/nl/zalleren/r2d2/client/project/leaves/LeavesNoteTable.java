/*
 * Defines the "leaves_notes" table for LeavesNote rows at version 1, with setSplitByUser(true)
 * applied, and migrates version 0 tables by adding a column.
 */
package nl.zalleren.r2d2.client.project.leaves;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

public class LeavesNoteTable extends DatabaseTableDef<LeavesNote> {
	public static final String NAME = "leaves_notes";
	private static final int VERSION = 1;

	public LeavesNoteTable() {
		super(NAME, LeavesNote.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database, String tableName)
			throws DatabaseException {
		// A version 0 table gets a TEXT_MB4 "title" column and is reported as 1. Any other version
		// returns 1 with no change.
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		}
		return 1;
	}

	private int upgradeTableV0(Database database, String tableName) throws DatabaseException {
		database.addColumn(tableName, new DatabaseColumnDef("title", DatabaseType.TEXT_MB4));
		return 1;
	}
}
