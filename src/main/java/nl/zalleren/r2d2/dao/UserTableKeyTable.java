/*
 * Defines the internal table of UserTableKey rows, fixed at schema version 1.
 */
package nl.zalleren.r2d2.dao;

/**
 * Internal table with the {@link UserTableKey UserTableKeys}.
 */
public class UserTableKeyTable extends DatabaseTableDef<UserTableKey> {
	public static final String NAME = "_user_table_keys";

	private static final int VERSION = 1;

	public UserTableKeyTable() {
		super(NAME, UserTableKey.class, VERSION);
	}

	@Override
	public int upgradeTable(int version, Database db, String physicalTable) {
		// Any stored version is reported as current, and the physical table is left unchanged.
		return VERSION;
	}
}
