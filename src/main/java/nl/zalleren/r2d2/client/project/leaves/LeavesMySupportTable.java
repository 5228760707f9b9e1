package nl.zalleren.r2d2.client.project.leaves;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LeavesMySupportTable extends DatabaseTableDef<LeavesMySupportRecord> {
	public static final String NAME = "leaves_mysupport";
	private static final int VERSION = 1;

	public LeavesMySupportTable() {
		super(NAME, LeavesMySupportRecord.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * Version 0 goes straight to 1; any other version is taken as already current.
	 */
	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		}
		return 1;
	}

	/**
	 * Removes the supportMessageToMyself and thingsThatMightHelpMe column.
	 * 
	 * @param database the database.
	 * @param tableName the table name.
	 * @return the new table version.
	 * @throws DatabaseException if a database error occurs.
	 */
	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.dropColumn(tableName, "supportMessageToMyself");
		database.dropColumn(tableName, "thingsThatMightHelpMe");
		return 1;
	}
}
