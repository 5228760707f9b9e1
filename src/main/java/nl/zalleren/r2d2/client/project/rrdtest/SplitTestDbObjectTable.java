/*
 * Defines the table "split_test_db_objects" for TestDbObject records at schema version 0, marked
 * split by user; upgradeTable makes no changes and always reports version 0.
 */
package nl.zalleren.r2d2.client.project.rrdtest;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SplitTestDbObjectTable extends DatabaseTableDef<TestDbObject> {
	public static final String NAME = "split_test_db_objects";
	
	private static final int VERSION = 0;
	
	public SplitTestDbObjectTable() {
		super(NAME, TestDbObject.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
