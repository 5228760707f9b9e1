/*
 * Defines the per-user table "zgtdiameter_messages" for ZGTDiameterMessage at version 1 and
 * migrates version 0 tables.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Table which stores messages which have been shown to the user.
 */
public class ZGTDiameterMessageTable
		extends DatabaseTableDef<ZGTDiameterMessage> {
	public static final String NAME = "zgtdiameter_messages";

	private static final int VERSION = 1;

	public ZGTDiameterMessageTable() {
		super(NAME, ZGTDiameterMessage.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
			String localTableName) throws DatabaseException {
		// Any old version other than 0 needs no change.
		if (oldVersion == 0)
			return upgradeTableV0(database, localTableName);
		return VERSION;
	}

	private int upgradeTableV0(Database database, String localTableName)
			throws DatabaseException {
		// Version 0 tables have a textId column for which ZGTDiameterMessage has no field, so it
		// is dropped before version 1 is reported.
		database.dropColumn(localTableName, "textId");
		return 1;
	}
}
