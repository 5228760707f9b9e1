/*
 * Defines the per-user table for WoolTestFile records at schema version 0.
 */
package nl.zalleren.r2d2.client.model.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class WoolTestFileTable extends DatabaseTableDef<WoolTestFile> {
	public static final String NAME = "wooltest_files";

	private static final int VERSION = 0;

	public WoolTestFileTable() {
		super(NAME, WoolTestFile.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * No upgrade steps exist, so this returns 0 for any version and touches nothing.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		return VERSION;
	}
}
