/*
 * Defines the table "questionnaire_data" that stores QuestionnaireData records, with a separate
 * table per user, at table version 0.
 */
package nl.zalleren.r2d2.client.model.questionnaire;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class QuestionnaireDataTable extends DatabaseTableDef<QuestionnaireData> {
	public static final String NAME = "questionnaire_data";

	private static final int VERSION = 0;

	public QuestionnaireDataTable() {
		super(NAME, QuestionnaireData.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * At version 0 there is nothing to migrate, so any stored version is reported as current.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		return VERSION;
	}
}
