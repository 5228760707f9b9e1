/*
 * Defines the table "smartwork_exercise_actions" for SmartWorkExerciseAction records at schema
 * version 0, marked split by user; upgradeTable makes no changes and always returns 0 whatever old
 * version it gets.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SmartWorkExerciseActionTable
		extends DatabaseTableDef<SmartWorkExerciseAction> {
	public static final String NAME = "smartwork_exercise_actions";
	
	private static final int VERSION = 0;
	
	public SmartWorkExerciseActionTable() {
		super(NAME, SmartWorkExerciseAction.class, VERSION);
		
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
