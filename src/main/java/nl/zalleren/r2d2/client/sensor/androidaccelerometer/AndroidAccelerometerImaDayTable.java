/*
 * Defines the android_accel_ima_days table of integer samples, with split-by-user turned on, at
 * schema version 0, so it has no upgrade steps.
 */
package nl.zalleren.r2d2.client.sensor.androidaccelerometer;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class AndroidAccelerometerImaDayTable extends
		DatabaseTableDef<IntSample> {
	public static final String NAME = "android_accel_ima_days";
	
	private static final int VERSION = 0;

	public AndroidAccelerometerImaDayTable() {
		super(NAME, IntSample.class, VERSION);
		
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		// At version 0 there is nothing to migrate, so every current version is answered with 0.
		return VERSION;
	}
}
