/*
 * Defines the database table named by NAME that holds BionicExerciseSample rows, marked as split
 * by user.
 */
package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * This table stores the Bionic exercise samples, split by user.
 */
public class BionicExerciseTable extends DatabaseTableDef<BionicExerciseSample> {
	public final static String NAME = "bionic_exercises";
	private final static int VERSION = 0;
	
	public BionicExerciseTable() {
		super(NAME, BionicExerciseSample.class, VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int oldVersion, Database database, String tableName)
			throws DatabaseException {
		// At VERSION 0 this reports version 0 without altering the table.
		return 0;
	}
}
