package nl.zalleren.r2d2.dao;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a logical database table. The columns are the fields of the
 * data class annotated with {@link DatabaseField}, plus the string primary
 * key "id". A field with index = true gets an index with the same name as
 * the field.
 *
 * <p>The table has a version. When {@link Database#initTable(DatabaseTableDef)
 * Database.initTable()} finds a table with an older version, it calls {@link
 * #upgradeTable(int, Database, String) upgradeTable()} repeatedly. Each call
 * performs one step and returns the version it reached. The database stores
 * the version after each step. The action tables that record the changes
 * per user for synchronisation have the same version and are upgraded with
 * {@link #upgradeActionTable(int, Database, DatabaseActionTable)
 * upgradeActionTable()}.</p>
 *
 * <p>If the table is split by user, the rows of each user are stored in a
 * separate physical table NAME + "__" + key, where the key comes from the
 * {@link UserTableKeyTable}. The physical table NAME is kept as well (it
 * stores rows without a user). Database operations take the logical name and
 * use the "user" value of the objects or criteria to find the physical
 * table. upgradeTable() is called for every physical table.</p>
 *
 * @param <T> the type of database objects
 */
public abstract class DatabaseTableDef<T extends DatabaseObject> {
	private String name;
	private Class<T> dataClass;
	private int version;
	private boolean splitByUser = false;

	public DatabaseTableDef(String name, Class<T> dataClass, int version) {
		this.name = name;
		this.dataClass = dataClass;
		this.version = version;
	}

	/**
	 * Returns the logical table name.
	 */
	public String getName() {
		return name;
	}

	public Class<T> getDataClass() {
		return dataClass;
	}

	public int getVersion() {
		return version;
	}

	public boolean isSplitByUser() {
		return splitByUser;
	}

	public void setSplitByUser(boolean splitByUser) {
		this.splitByUser = splitByUser;
	}

	/**
	 * Returns the columns of the table, except the column "id".
	 */
	public List<DatabaseColumnDef> getColumns() {
		List<DatabaseColumnDef> result = new ArrayList<>();
		for (DatabaseObjectMapper.FieldInfo info :
				DatabaseObjectMapper.getFields(dataClass)) {
			result.add(new DatabaseColumnDef(info.name, info.type, info.index));
		}
		return result;
	}

	/**
	 * Performs one upgrade step of a physical table.
	 *
	 * @param version the current version of the table
	 * @param db the database
	 * @param physicalTable the name of the physical table
	 * @return the version after this step
	 * @throws DatabaseException if a database error occurs
	 */
	public abstract int upgradeTable(int version, Database db,
			String physicalTable) throws DatabaseException;

	/**
	 * Performs one upgrade step of an action table. The default
	 * implementation does nothing and returns version + 1.
	 *
	 * @param version the current version of the action table
	 * @param db the database
	 * @param actionTable the action table
	 * @return the version after this step
	 * @throws DatabaseException if a database error occurs
	 */
	public int upgradeActionTable(int version, Database db,
			DatabaseActionTable actionTable) throws DatabaseException {
		return version + 1;
	}
}
