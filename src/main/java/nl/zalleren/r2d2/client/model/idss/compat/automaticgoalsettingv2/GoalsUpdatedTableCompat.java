/*
 * Defines one DataUpdated table per measure parameter, named idss_ags_updated_ plus the
 * lower-cased enum name, for example idss_ags_updated_calories for CALORIES. Unlike the goal and
 * manual goal tables, its constructor does not call setSplitByUser(true).
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.idss.common.DataUpdated;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class GoalsUpdatedTableCompat
		extends DatabaseTableDef<DataUpdated> {
	
	private static final String NAME_PREFIX = "idss_ags_updated_";
	
	private static final int VERSION = 0;
	
	public GoalsUpdatedTableCompat(MeasureParameterCompat parameter) {
		super(NAME_PREFIX + parameter.toString().toLowerCase(),
				DataUpdated.class, VERSION);
	}
	
	@Override
	public int upgradeTable(int tableVersion, Database database,
	                        String tableName)
			throws DatabaseException {
		// No upgrade steps exist, so version 0 is reported for any tableVersion.
		return VERSION;
	}
	
}
