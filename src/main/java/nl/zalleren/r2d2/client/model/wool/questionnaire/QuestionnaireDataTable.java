/*
 * Declares the per-user storage table for QuestionnaireData at schema version 1. upgradeTable
 * brings a version-0 table up to date by dropping its account column, and reports any other stored
 * version as current.
 */
package nl.zalleren.r2d2.client.model.wool.questionnaire;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class QuestionnaireDataTable
		extends DatabaseTableDef<QuestionnaireData> {
	public static final String NAME = "yarrdn_questionnaire_data";
	private static final int VERSION = 1;

	public QuestionnaireDataTable() {
		super(NAME, QuestionnaireData.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int tableVersion, Database database,
			String tableName) throws DatabaseException {
		// Version 0 goes to 1 in one step; every other version, including any above 1, returns
		// VERSION with no change made.
		switch (tableVersion) {
		case 0:
			return upgradeTableV0(database, tableName);
		default:
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		// Drop the column account from version 0
		database.dropColumn(tableName, "account");
		return VERSION;
	}
}
