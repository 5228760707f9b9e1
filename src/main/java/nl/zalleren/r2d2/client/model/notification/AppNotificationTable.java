/*
 * Defines the app_notifications table of AppNotification rows at version 0.
 */
package nl.zalleren.r2d2.client.model.notification;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class AppNotificationTable extends DatabaseTableDef<AppNotification> {
	public static final String NAME = "app_notifications";

	private static final int VERSION = 0;

	public AppNotificationTable() {
		// Unlike the idss tables, this one makes no setSplitByUser call, so it keeps whatever
		// default DatabaseTableDef gives.
		super(NAME, AppNotification.class, VERSION);
	}

	/**
	 * Version 0 is the only version, so there are no upgrade steps.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		return VERSION;
	}
}
