/*
 * Defines the "sensor_events" table with two upgrade steps. At version 0 the "localTime" index is
 * dropped, and at version 1 it is recreated. An upgrade from version 0 runs both steps in order
 * and ends at version 2.
 */
package nl.zalleren.r2d2.client.project.carebox;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Database table definition for {@link SensorEvent} objects.
 */
public class SensorEventTable extends DatabaseTableDef<SensorEvent> {
	public static final String NAME = "sensor_events";

	private static final int VERSION = 2;

	public SensorEventTable() {
		super(NAME, SensorEvent.class, VERSION);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// Each branch moves exactly one version forward; anything at 2 or above is returned
		// unchanged.
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		} else {
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		// The index is recreated by upgradeTableV1, so the table is only without it between the
		// two steps.
		database.dropIndex(tableName, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 2;
	}
}
