/*
 * Defines the per-parameter table for DayParameterCompat records, named NAME_PREFIX plus the
 * lower-cased enum name, so IMA gives lr_classified_ima, and sets setSplitByUser(true).
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class DayParameterTableCompat
		extends DatabaseTableDef<DayParameterCompat> {
	
	private static final String NAME_PREFIX = "lr_classified_";
	
	private static final int VERSION = 0;
	
	public DayParameterTableCompat(MeasureParameterCompat parameter) {
		super(NAME_PREFIX + parameter.toString().toLowerCase(),
				DayParameterCompat.class, VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int tableVersion, Database database,
	                        String tableName)
			throws DatabaseException {
		// With only version 0 there is nothing to migrate, so the current version comes back
		// unchanged.
		return VERSION;
	}
	
}
