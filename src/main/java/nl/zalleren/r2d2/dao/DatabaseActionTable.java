package nl.zalleren.r2d2.dao;

/**
 * Definition of the physical table that records the {@link DatabaseAction
 * DatabaseActions} of one user in one logical table. Its name is "_actions__"
 * + table + "__" + key, where the key is the key of the {@link UserTableKey}.
 * It has the same version as the data table, see {@link
 * DatabaseTableDef#upgradeActionTable(int, Database, DatabaseActionTable)}.
 */
public class DatabaseActionTable extends DatabaseTableDef<DatabaseAction> {
	public static final String NAME_PREFIX = "_actions__";

	private UserTableKey userTableKey;

	public DatabaseActionTable(UserTableKey userTableKey, int version) {
		super(getActionTableName(userTableKey), DatabaseAction.class,
				version);
		this.userTableKey = userTableKey;
	}

	public static String getActionTableName(UserTableKey key) {
		return NAME_PREFIX + key.getTable() + "__" + key.getKey();
	}

	public UserTableKey getUserTableKey() {
		return userTableKey;
	}

	@Override
	public int upgradeTable(int version, Database db, String physicalTable) {
		return getVersion();
	}
}
