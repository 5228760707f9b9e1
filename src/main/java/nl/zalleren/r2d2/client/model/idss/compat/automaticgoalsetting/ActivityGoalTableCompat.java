/*
 * Defines a per-user table of ParameterGoalCompat goals for one legacy activity measure. The table
 * name is a fixed prefix plus the lower-cased constant name.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.ParameterGoalCompat;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Legacy table of activity goals per measure, for example idss_activity_goals_steps.
 */
public class ActivityGoalTableCompat extends DatabaseTableDef<ParameterGoalCompat> {
	private static final String NAME_PREFIX = "idss_activity_goals_";

	private static final int VERSION = 0;

	public ActivityGoalTableCompat(ActivityMeasureCompat measure) {
		// For example, STEPS gives idss_activity_goals_steps.
		super(NAME_PREFIX + measure.toString().toLowerCase(), ParameterGoalCompat.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int tableVersion, Database database,
			String tableName) throws DatabaseException {
		// Version 0 is the only version, so any stored version is reported as current without
		// changes.
		return VERSION;
	}
}
