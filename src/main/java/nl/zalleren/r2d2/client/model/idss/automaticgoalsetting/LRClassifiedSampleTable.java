package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The database table for storing classified samples.
 * The table name depends on the sample's measure.
 */
public class LRClassifiedSampleTable
		extends DatabaseTableDef<LRClassifiedSample> {
	private static final String NAME_PREFIX = "lrv3_classified_";
	private static final int VERSION = 0;
	
	/**
	 * Creates a new classified sample table.
	 * @param measure the sample measure
	 */
	public LRClassifiedSampleTable(String measure) {
		// There is one table per measure, for example measure steps gives lrv3_classified_steps.
		super(
				NAME_PREFIX + measure,
				LRClassifiedSample.class,
				VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		// There are no upgrade steps at version 0, so this returns 0 whatever version is stored.
		return 0;
	}
}
