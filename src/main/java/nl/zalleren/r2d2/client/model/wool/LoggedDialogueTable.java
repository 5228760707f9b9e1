/*
 * Defines the per-user table for LoggedDialogue records at schema version 2, and upgrades older
 * tables one version per call.
 */
package nl.zalleren.r2d2.client.model.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

public class LoggedDialogueTable
		extends DatabaseTableDef<LoggedDialogue> {
	public static final String NAME = "yarrdn_logged_dialogues";

	private static final int VERSION = 2;

	public LoggedDialogueTable() {
		super(NAME, LoggedDialogue.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * Returns the version the table reaches after one step: 0 becomes 1 by adding cancelled, and 1
	 * becomes 2 by dropping account. Any other version returns VERSION unchanged.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		if (version == 0)
			return upgradeTableV0(database, table);
		if (version == 1)
			return upgradeTableV1(database, table);
		return VERSION;
	}

	private int upgradeTableV0(Database database, String table)
			throws DatabaseException {
		database.addColumn(table, new DatabaseColumnDef("cancelled",
				DatabaseType.BYTE));
		// Writes 0 into the new cancelled column so that dialogues logged before it existed read
		// as not cancelled, which matches the field's default.
		Map<String,Object> values = new LinkedHashMap<>();
		values.put("cancelled", 0);
		database.update(table, null, values);
		return 1;
	}

	private int upgradeTableV1(Database database, String table)
			throws DatabaseException {
		database.dropColumn(table, "account");
		return 2;
	}
}
