/*
 * Defines the per-parameter table for ManualGoalCompat records, named manual_goals_ plus the
 * lower-cased enum name, for example manual_goals_distance for DISTANCE, and sets
 * setSplitByUser(true).
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class ManualGoalTableCompat
		extends DatabaseTableDef<ManualGoalCompat> {
	
	private static final String NAME_PREFIX = "manual_goals_";
	
	private static final int VERSION = 0;
	
	public ManualGoalTableCompat(MeasureParameterCompat parameter) {
		super(NAME_PREFIX + parameter.toString().toLowerCase(),
				ManualGoalCompat.class, VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int tableVersion, Database database,
	                        String tableName)
			throws DatabaseException {
		// Version 0 is the only version, so no migration runs.
		return VERSION;
	}
	
}
