/*
 * Defines the fitbit_heart_day table of FitbitHeartRateDaySample rows, whose values are kept as
 * text, with split-by-user on, at schema version 0.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class FitbitHeartRateDaySampleTable extends
		DatabaseTableDef<FitbitHeartRateDaySample> {
	public static final String NAME = "fitbit_heart_day";

	private static final int VERSION = 0;

	public FitbitHeartRateDaySampleTable() {
		super(NAME, FitbitHeartRateDaySample.class, VERSION);

		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// No migrations exist, so any stored version is reported as 0.
		return VERSION;
	}
}
