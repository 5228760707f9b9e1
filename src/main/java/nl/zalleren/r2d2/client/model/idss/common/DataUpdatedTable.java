package nl.zalleren.r2d2.client.model.idss.common;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Table of {@link DataUpdated} markers with the specified name, for example
 * "agsv3_updated_weekday_steps" or "lrv3_processed_weekday_steps".
 */
public class DataUpdatedTable extends DatabaseTableDef<DataUpdated> {
	private static final int VERSION = 0;

	public DataUpdatedTable(String name) {
		super(name, DataUpdated.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		return VERSION;
	}
}
