/*
 * Defines a per-user table of manual goals whose name is the prefix plus the measure; for example,
 * the measure steps gives agsv3_manual_goals_steps.
 */
package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The database table for storing manual goals.
 */
public class ManualGoalTable
		extends DatabaseTableDef<ManualGoal> {
	private static final String NAME_PREFIX = "agsv3_manual_goals_";
	private static final int VERSION = 0;
	public ManualGoalTable(String measure) {
		super(
				NAME_PREFIX + measure,
				ManualGoal.class,
				VERSION);
		setSplitByUser(true);
	}
	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		// Returns 0, the only version, for any stored version, without changing the table.
		return 0;
	}
}
