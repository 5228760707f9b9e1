/*
 * Defines the "fitbit_sleep" table for sleep samples, kept split by user and at version 0.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * A database table for {@link FitbitSleepSample}.
 *
 */
public class FitbitSleepSampleTable
		extends DatabaseTableDef<FitbitSleepSample> {
	public static final String NAME = "fitbit_sleep";

	private static final int VERSION = 0;

	public FitbitSleepSampleTable() {
		super(NAME, FitbitSleepSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database, String table)
			throws DatabaseException {
		// Version 0 is the only version, so there are no upgrade steps to run.
		return 0;
	}
}
