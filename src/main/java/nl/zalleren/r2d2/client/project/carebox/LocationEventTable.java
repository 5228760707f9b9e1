/*
 * Defines the "location_events" table at version 1. Its only upgrade, from version 0, adds a
 * "localTime" index. SummaryEventTable also creates this table and moves rows into it.
 */
package nl.zalleren.r2d2.client.project.carebox;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Database table definition for {@link LocationEvent} objects.
 */
public class LocationEventTable extends DatabaseTableDef<LocationEvent> {
	public static final String NAME = "location_events";

	private static final int VERSION = 1;

	public LocationEventTable() {
		super(NAME, LocationEvent.class, VERSION);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// Any version other than 0 is treated as current, and VERSION is returned with no changes.
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else {
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 1;
	}
}
