/*
 * Defines the table "test_samples" for UShortSample records at schema version 0, without setting
 * the split-by-user flag; upgradeTable makes no changes and always returns 0 whatever old version
 * it is given.
 */
package nl.zalleren.r2d2.client.project.rrdtest;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class TestSampleTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "test_samples";
	
	private static final int VERSION = 0;
	
	public TestSampleTable() {
		super(NAME, UShortSample.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
