/*
 * Defines an agent model object table whose name is built from a type string, so one class can
 * back several tables; FrailProject makes one for each of the three type constants.
 */
package nl.zalleren.r2d2.client.project.frail;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class YARRDNAgentModelTable
		extends DatabaseTableDef<YARRDNAgentModel> {
	public static final String TYPE_INTERACTION = "interaction";
	public static final String TYPE_QUESTIONNAIRE = "questionnaire";
	public static final String TYPE_USER = "user";

	private static final int VERSION = 0;

	public YARRDNAgentModelTable(String type) {
		// Example: TYPE_INTERACTION gives "yarrdn_interaction_model".
		super("yarrdn_" + type + "_model", YARRDNAgentModel.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
							String tableName) throws DatabaseException {
		return 0;
	}
}
