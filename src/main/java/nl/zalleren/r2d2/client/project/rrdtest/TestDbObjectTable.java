/*
 * Defines the table "test_db_objects" for TestDbObject records at schema version 0, without
 * setting the split-by-user flag; upgradeTable makes no changes and always returns 0.
 */
package nl.zalleren.r2d2.client.project.rrdtest;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class TestDbObjectTable extends DatabaseTableDef<TestDbObject> {
	public static final String NAME = "test_db_objects";
	
	private static final int VERSION = 0;
	
	public TestDbObjectTable() {
		super(NAME, TestDbObject.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
