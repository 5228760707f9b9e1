/*
 * Defines the per-parameter table for AverageParameterCompat records, named NAME_PREFIX plus the
 * lower-cased enum name, so STEPS gives lr_averages_steps, and sets setSplitByUser(true) on
 * construction.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class AverageParameterTableCompat
		extends DatabaseTableDef<AverageParameterCompat> {
	
	private static final String NAME_PREFIX = "lr_averages_";
	
	private static final int VERSION = 0;
	
	public AverageParameterTableCompat(MeasureParameterCompat parameter) {
		super(NAME_PREFIX + parameter.toString().toLowerCase(),
				AverageParameterCompat.class, VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int tableVersion, Database database,
	                        String tableName)
			throws DatabaseException {
		// Version 0 is the only version, so nothing is migrated and the current version is
		// returned whatever tableVersion is.
		return VERSION;
	}
	
}
