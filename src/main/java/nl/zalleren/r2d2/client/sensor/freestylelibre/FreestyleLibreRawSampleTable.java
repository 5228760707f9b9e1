/*
 * Defines the freestylelibre_raw table for FreestyleLibreRawSample at version 0, with rows split
 * by user.
 */
package nl.zalleren.r2d2.client.sensor.freestylelibre;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * A database table for {@link FreestyleLibreRawSample raw FreeStyle sensor samples}.
 */
public class FreestyleLibreRawSampleTable
		extends DatabaseTableDef<FreestyleLibreRawSample> {
	public static final String NAME = "freestylelibre_raw";

	private static final int VERSION = 0;

	public FreestyleLibreRawSampleTable() {
		super(NAME, FreestyleLibreRawSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		// There are no upgrade steps, so the table is reported as current whatever oldVersion is.
		return VERSION;
	}
}
