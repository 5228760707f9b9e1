/*
 * Registers the "leaves_planned_activities" table for LeavesPlannedActivity rows at version 0,
 * with setSplitByUser(true) applied.
 */
package nl.zalleren.r2d2.client.project.leaves;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Table which stores planned activities.
 */
public class LeavesPlannedActivityTable extends DatabaseTableDef<LeavesPlannedActivity> {
	public static final String NAME = "leaves_planned_activities";
	private static final int VERSION = 0;

	public LeavesPlannedActivityTable() {
		super(NAME, LeavesPlannedActivity.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database, String tableName)
			throws DatabaseException {
		// Version 0 has no migration steps, so any reported version yields 0.
		return VERSION;
	}
}
