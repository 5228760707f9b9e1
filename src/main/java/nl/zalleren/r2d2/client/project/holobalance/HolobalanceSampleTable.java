/*
 * Defines the "holobalance_samples" table for HolobalanceSample rows at version 0, with
 * setSplitByUser(true) applied.
 */
package nl.zalleren.r2d2.client.project.holobalance;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class HolobalanceSampleTable extends DatabaseTableDef<HolobalanceSample> {
	public static final String NAME = "holobalance_samples";
	private static final int VERSION = 0;

	public HolobalanceSampleTable() {
		super(NAME, HolobalanceSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database, String tableName)
			throws DatabaseException {
		// Version 0 has no migration steps, so any current version is reported as 0 without
		// touching the database.
		return VERSION;
	}
}
