package nl.zalleren.r2d2.dao;

/**
 * Definition of a column, for example a column that is added in a table
 * upgrade.
 */
public class DatabaseColumnDef {
	private String name;
	private DatabaseType type;
	private boolean index;

	public DatabaseColumnDef(String name, DatabaseType type) {
		this(name, type, false);
	}

	/**
	 * @param name the column name
	 * @param type the column type
	 * @param index true if an index with the same name should be created
	 * for the column
	 */
	public DatabaseColumnDef(String name, DatabaseType type, boolean index) {
		this.name = name;
		this.type = type;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public DatabaseType getType() {
		return type;
	}

	public boolean isIndex() {
		return index;
	}
}
