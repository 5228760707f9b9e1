/*
 * Ties AppSettings records to a table name and version 0 through the DatabaseTableDef constructor.
 */
package nl.zalleren.r2d2.client.model;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class AppSettingsTable extends DatabaseTableDef<AppSettings> {
	public static final String NAME = "app_settings";

	private static final int VERSION = 0;

	public AppSettingsTable() {
		super(NAME, AppSettings.class, VERSION);
	}

	/**
	 * Version 0 is the only version, so there are no upgrade steps.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		// Whatever version comes in, this reports VERSION and does nothing to the database.
		return VERSION;
	}
}
