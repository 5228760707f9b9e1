/*
 * Defines the per-parameter DataUpdated table named lr_processed_ plus the lower-cased enum name,
 * now at version 1. upgradeTable brings a version 0 table to version 1 by adding an index on
 * localTime. A table already at version 1 needs no step.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.common.DataUpdated;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Table definition for {@link DataUpdated} records per measure parameter.
 */
public class ParameterProcessedTableCompat
		extends DatabaseTableDef<DataUpdated> {
	
	private static final String NAME_PREFIX = "lr_processed_";
	
	private static final int VERSION = 1;
	
	public ParameterProcessedTableCompat(MeasureParameterCompat parameter) {
		super(NAME_PREFIX + parameter.toString().toLowerCase(),
				DataUpdated.class, VERSION);
	}
	
	@Override
	public int upgradeTable(int tableVersion, Database database,
	                        String tableName)
			throws DatabaseException {
		// Only the step from 0 to 1 exists, so a version 0 table gets the index and reports 1
		// through upgradeTableV0.
		if (tableVersion == 0) {
			return upgradeTableV0(database, tableName);
		}
		return VERSION;
	}
	
	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		// Reports the version the table has after this step, not VERSION.
		return 1;
	}
	
}
