/*
 * Defines the table for WoolTestVariables records at schema version 0; unlike the other tables
 * here, it is not split by user.
 */
package nl.zalleren.r2d2.client.model.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class WoolTestVariablesTable
extends DatabaseTableDef<WoolTestVariables> {
	public static final String NAME = "wooltest_variables";

	private static final int VERSION = 0;

	public WoolTestVariablesTable() {
		super(NAME, WoolTestVariables.class, VERSION);
	}

	/**
	 * No upgrade steps exist, so this returns 0 for any version without altering the table.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
	throws DatabaseException {
		return VERSION;
	}
}
