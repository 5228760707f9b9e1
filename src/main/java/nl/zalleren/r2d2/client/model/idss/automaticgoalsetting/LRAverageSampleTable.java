package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The database table for storing averaged classified samples.
 * The table name depends on the sample's measure.
 */
public class LRAverageSampleTable
		extends DatabaseTableDef<LRAverageSample> {
	private static final String NAME_PREFIX = "lrv3_averages_";
	private static final int VERSION = 0;
	
	/**
	 * Creates a new average sample table.
	 * @param measure the sample measure
	 */
	public LRAverageSampleTable(String measure) {
		// There is one table per measure, for example measure steps gives lrv3_averages_steps.
		super(
				NAME_PREFIX + measure,
				LRAverageSample.class,
				VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		// Version 0 has no upgrade steps, so 0 is returned for any stored version.
		return 0;
	}
}
