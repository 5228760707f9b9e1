/*
 * Defines the UserModel table at schema version 1. It is not split by user, and the only upgrade
 * drops the account column.
 */
package nl.zalleren.r2d2.client.model.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class UserModelTable extends DatabaseTableDef<UserModel> {
	public static final String NAME = "yarrdn_user_models";

	private static final int VERSION = 1;

	public UserModelTable() {
		super(NAME, UserModel.class, VERSION);
	}

	/**
	 * Returns the version reached: 0 becomes 1; any other version returns VERSION without changes.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		if (version == 0)
			return upgradeTableV0(database, table);
		return VERSION;
	}

	private int upgradeTableV0(Database database, String table)
			throws DatabaseException {
		database.dropColumn(table, "account");
		return 1;
	}
}
