/*
 * Defines a per-user table of DataUpdated markers for one legacy goal main type. The table name is
 * a prefix plus the lower-cased type.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.common.DataUpdated;
import nl.zalleren.r2d2.client.model.idss.compat.type.GoalMainTypeCompat;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Legacy table of markers that the goals of a main type were updated, for example
 * idss_goals_updated_activity.
 */
public class GoalsUpdatedTableCompat extends DatabaseTableDef<DataUpdated> {
	private static final String NAME_PREFIX = "idss_goals_updated_";

	private static final int VERSION = 0;

	public GoalsUpdatedTableCompat(GoalMainTypeCompat type) {
		// For example, SLEEP gives idss_goals_updated_sleep and ACTIVITY gives
		// idss_goals_updated_activity, one table per constant.
		super(NAME_PREFIX + type.toString().toLowerCase(), DataUpdated.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int tableVersion, Database database,
			String tableName) throws DatabaseException {
		// Version 0 is the only version, so any stored version maps to it with no upgrade work.
		return VERSION;
	}
}
