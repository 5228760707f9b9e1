/*
 * Defines the per-parameter table for ParameterGoalCompat records, named idss_ags_goals_ plus the
 * lower-cased enum name, so STEPS maps to idss_ags_goals_steps, and sets setSplitByUser(true) on
 * construction.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class ParameterGoalTableCompat extends DatabaseTableDef<ParameterGoalCompat> {
	
	private static final String NAME_PREFIX = "idss_ags_goals_";
	
	private static final int VERSION = 0;
	
	public ParameterGoalTableCompat(MeasureParameterCompat measure) {
		super(NAME_PREFIX + measure.toString().toLowerCase(), ParameterGoalCompat.class, 
				VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int tableVersion, Database database,
	                        String tableName) throws DatabaseException {
		// No migrations exist at version 0, so the current version is returned unchanged.
		return VERSION;
	}
	
}
