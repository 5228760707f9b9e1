/*
 * Defines a per-user table of AverageParameterCompat averages for one legacy activity measure. The
 * table name is built from a prefix and the measure's name.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.AverageParameterCompat;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Legacy table of activity averages per measure, for example lr_activity_averages_steps.
 */
public class AverageActivityTableCompat extends DatabaseTableDef<AverageParameterCompat> {
	private static final String NAME_PREFIX = "lr_activity_averages_";

	private static final int VERSION = 0;

	public AverageActivityTableCompat(ActivityMeasureCompat measure) {
		// For example, DISTANCE gives lr_activity_averages_distance, because the enum's default
		// toString is its constant name.
		super(NAME_PREFIX + measure.toString().toLowerCase(), AverageParameterCompat.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int tableVersion, Database database,
			String tableName) throws DatabaseException {
		// Reports version 0 as current for any stored version, without changing the table.
		return VERSION;
	}
}
