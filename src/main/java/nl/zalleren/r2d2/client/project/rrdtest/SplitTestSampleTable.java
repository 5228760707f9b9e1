/*
 * Defines the table "split_test_samples" for UShortSample records at schema version 0, marked
 * split by user; upgradeTable makes no changes and always reports version 0 whatever old version
 * it gets.
 */
package nl.zalleren.r2d2.client.project.rrdtest;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class SplitTestSampleTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "split_test_samples";
	
	private static final int VERSION = 0;
	
	public SplitTestSampleTable() {
		super(NAME, UShortSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String tableName)
			throws DatabaseException {
		return 0;
	}
}
