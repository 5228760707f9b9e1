/*
 * Ties LinkedSensorV0 records to the table "linked_sensors" at version 0 through the
 * DatabaseTableDef constructor. This table is separate from the one used by LinkedSensorTable.
 */
package nl.zalleren.r2d2.client.model.compat;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LinkedSensorV0Table extends DatabaseTableDef<LinkedSensorV0> {
	public static final String NAME = "linked_sensors";

	private static final int VERSION = 0;

	public LinkedSensorV0Table() {
		super(NAME, LinkedSensorV0.class, VERSION);
	}

	/**
	 * Version 0 is the only version, so there are no upgrade steps.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		// Every version passed in maps to VERSION, and the database is not touched.
		return VERSION;
	}
}
