/*
 * Defines the promove_ima_day table of IntSample rows at version 2, not split by user. Each
 * upgradeTable call performs one step based on the stored version and returns the version reached;
 * any other version returns 2 untouched.
 */
package nl.zalleren.r2d2.client.sensor.promove3d;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class PromoveImaDayTable extends DatabaseTableDef<IntSample> {
	public static final String NAME = "promove_ima_day";

	private static final int VERSION = 2;

	public PromoveImaDayTable() {
		super(NAME, IntSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int fromVersion, Database database, String name)
			throws DatabaseException {
		if (fromVersion == 0) {
			return upgradeTableV0(database, name);
		} else if (fromVersion == 1) {
			return upgradeTableV1(database, name);
		}
		return VERSION;
	}

	private int upgradeTableV0(Database database, String name)
			throws DatabaseException {
		database.dropIndex(name, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database database, String name)
			throws DatabaseException {
		// Recreates the localTime index dropped by the version 0 step; a DatabaseException here
		// propagates, so the version is not advanced.
		database.createIndex(name, new DatabaseIndex("localTime", "localTime"));
		return 2;
	}
}
