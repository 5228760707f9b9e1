/*
 * Defines the "leaves_persons" table for LeavesPerson rows at version 0, with setSplitByUser(true)
 * applied.
 */
package nl.zalleren.r2d2.client.project.leaves;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LeavesPersonTable extends DatabaseTableDef<LeavesPerson> {
	public static final String NAME = "leaves_persons";
	private static final int VERSION = 0;

	public LeavesPersonTable() {
		super(NAME, LeavesPerson.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database, String tableName)
			throws DatabaseException {
		// There is nothing to migrate at version 0, so no database change is made.
		return VERSION;
	}
}
