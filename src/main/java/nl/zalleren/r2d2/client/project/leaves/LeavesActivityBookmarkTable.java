/*
 * Defines the "leaves_activity_bookmarks" table for LeavesActivityBookmarkRecord rows at version
 * 0. Unlike the other Leaves tables shown, it does not call setSplitByUser.
 */
package nl.zalleren.r2d2.client.project.leaves;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LeavesActivityBookmarkTable extends
		DatabaseTableDef<LeavesActivityBookmarkRecord> {
	public static final String NAME = "leaves_activity_bookmarks";
	private static final int VERSION = 0;

	public LeavesActivityBookmarkTable() {
		super(NAME, LeavesActivityBookmarkRecord.class, VERSION);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database, String tableName)
			throws DatabaseException {
		// With no upgrade steps, the database is left as it is and 0 is returned.
		return VERSION;
	}
}
