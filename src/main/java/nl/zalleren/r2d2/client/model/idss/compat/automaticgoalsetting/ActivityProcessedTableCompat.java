/*
 * Defines one fixed-name table of DataUpdated markers at version 0, split by user.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.common.DataUpdated;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Legacy table of markers that the lifestyle reasoner processed the activity data.
 */
public class ActivityProcessedTableCompat extends DatabaseTableDef<DataUpdated> {
	private static final String NAME = "lr_activity_processed";

	private static final int VERSION = 0;

	public ActivityProcessedTableCompat() {
		super(NAME, DataUpdated.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int tableVersion, Database database,
			String tableName) throws DatabaseException {
		// Whatever tableVersion is passed in, VERSION is returned and the database is not touched,
		// so no upgrade step ever runs.
		return VERSION;
	}
}
