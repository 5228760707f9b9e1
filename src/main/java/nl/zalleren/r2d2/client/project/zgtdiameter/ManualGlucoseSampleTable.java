/*
 * Defines the per-user table "manual_glucose" that stores UShortSample rows.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Manually entered glucose samples.
 */
public class ManualGlucoseSampleTable
		extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "manual_glucose";

	private static final int VERSION = 0;

	public ManualGlucoseSampleTable() {
		super(NAME, UShortSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
			String localTableName) throws DatabaseException {
		// The table is at version 0, so there is no earlier layout to migrate and the current
		// version is returned unchanged.
		return VERSION;
	}
}
