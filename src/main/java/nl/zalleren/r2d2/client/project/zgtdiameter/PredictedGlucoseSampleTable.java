/*
 * Defines the per-user table "predicted_glucose" for PredictedGlucoseSample at version 1 and
 * migrates tables created at version 0.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Predicted glucose values.
 */
public class PredictedGlucoseSampleTable
		extends DatabaseTableDef<PredictedGlucoseSample> {
	public static final String NAME = "predicted_glucose";

	private static final int VERSION = 1;

	public PredictedGlucoseSampleTable() {
		super(NAME, PredictedGlucoseSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
			String localTableName) throws DatabaseException {
		// Only version 0 needs work; any other old version is reported as already current.
		if (oldVersion == 0)
			return upgradeTableV0(database, localTableName);
		return VERSION;
	}

	private int upgradeTableV0(Database database, String localTableName)
			throws DatabaseException {
		// Version 0 tables lack the extra column, so it is added as TEXT_MB4 to match the extra
		// field, after which the table is at version 1.
		database.addColumn(localTableName, new DatabaseColumnDef("extra",
				DatabaseType.TEXT_MB4));
		return 1;
	}
}
