/*
 * Defines the table "inactivity_notification_dates" for InactivityNotificationDate records at
 * schema version 0, marked split by user; upgradeTable makes no changes and always returns 0
 * whatever old version it receives.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class InactivityNotificationDateTable
		extends DatabaseTableDef<InactivityNotificationDate> {
	public static final String NAME = "inactivity_notification_dates";

	private static final int VERSION = 0;

	public InactivityNotificationDateTable() {
		super(NAME, InactivityNotificationDate.class, VERSION);

		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
