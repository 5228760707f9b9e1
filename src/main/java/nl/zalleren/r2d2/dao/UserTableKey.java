package nl.zalleren.r2d2.dao;

/**
 * Maps a logical table and a user to a key. The key is used in the names of
 * the physical per-user table (table + "__" + key) and the action table.
 */
public class UserTableKey extends AbstractDatabaseObject {
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String table;
	@DatabaseField(DatabaseType.STRING)
	private String user;
	@DatabaseField(DatabaseType.STRING)
	private String key;

	public UserTableKey() {
	}

	public UserTableKey(String table, String user, String key) {
		this.table = table;
		this.user = user;
		this.key = key;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
