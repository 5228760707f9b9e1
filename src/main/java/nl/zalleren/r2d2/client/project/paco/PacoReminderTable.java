/*
 * Defines the table "paco_reminders" for PacoReminder records at version 0. Unlike the other PACO
 * tables here, it is not marked split by user, and its upgrade hook returns 0.
 */
package nl.zalleren.r2d2.client.project.paco;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class PacoReminderTable extends DatabaseTableDef<PacoReminder> {
	public static final String NAME = "paco_reminders";
	private static final int VERSION = 0;

	public PacoReminderTable() {
		super(NAME, PacoReminder.class, VERSION);
	}

	@Override
	public int upgradeTable(int version, Database db, String physicalTable)
			throws DatabaseException {
		return 0;
	}
}
