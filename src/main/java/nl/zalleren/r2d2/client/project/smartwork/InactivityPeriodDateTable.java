package nl.zalleren.r2d2.client.project.smartwork;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Defines the table "inactivity_period_dates" for InactivityPeriodDate records at schema version
 * 0, marked split by user; upgradeTable has no steps and always returns 0.
 */
public class InactivityPeriodDateTable
		extends DatabaseTableDef<InactivityPeriodDate> {
	public static final String NAME = "inactivity_period_dates";

	private static final int VERSION = 0;

	public InactivityPeriodDateTable() {
		super(NAME, InactivityPeriodDate.class, VERSION);

		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
