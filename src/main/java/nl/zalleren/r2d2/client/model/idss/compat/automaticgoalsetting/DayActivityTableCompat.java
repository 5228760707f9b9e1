/*
 * Defines a per-user table of DayParameterCompat day values for one legacy activity measure. The
 * table name is a prefix plus the lower-cased measure.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.DayParameterCompat;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Legacy table of classified day values per measure, for example lr_activity_days_steps.
 */
public class DayActivityTableCompat extends DatabaseTableDef<DayParameterCompat> {
	private static final String NAME_PREFIX = "lr_activity_days_";

	private static final int VERSION = 0;

	public DayActivityTableCompat(ActivityMeasureCompat measure) {
		// For example, IMA gives lr_activity_days_ima, so renaming the enum constant points this
		// table at a different name.
		super(NAME_PREFIX + measure.toString().toLowerCase(), DayParameterCompat.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int tableVersion, Database database,
			String tableName) throws DatabaseException {
		// Returns VERSION for every input, so the table is never altered here.
		return VERSION;
	}
}
