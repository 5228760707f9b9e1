package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The table definition for intraday heart rate samples from the Fitbit API
 * (stored in float samples).
 */
public class FitbitHeartRateIntradaySampleTable extends
		DatabaseTableDef<FloatSample> {
	public static final String NAME = "fitbit_heart";

	private static final int VERSION = 0;

	public FitbitHeartRateIntradaySampleTable() {
		super(NAME, FloatSample.class, VERSION);

		setSplitByUser(true);
	}

	/**
	 * Still at version 0, so nothing is upgraded; intraday heart rate values are kept as
	 * FloatSample rows.
	 */
	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		return VERSION;
	}
}
