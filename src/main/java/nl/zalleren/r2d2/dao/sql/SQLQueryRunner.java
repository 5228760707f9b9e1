package nl.zalleren.r2d2.dao.sql;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL queries on a database. The methods query(), count(), update(),
 * delete() and insert() escape the table and column names themselves. SQL
 * strings passed to execSQL() and rawQuery() must contain escaped names.
 * Values in maps may be null, String, Byte, Short, Integer, Long, Float or
 * Double.
 */
public interface SQLQueryRunner {
	void execSQL(String sql) throws DatabaseException;

	/**
	 * Runs a query. The caller should close the cursor.
	 */
	SQLCursor rawQuery(String sql, String[] args) throws DatabaseException;

	/**
	 * Runs a query. The caller should close the cursor.
	 */
	SQLCursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) throws DatabaseException;

	int count(String table, String[] columns, String selection,
			String[] selectionArgs) throws DatabaseException;

	void update(String table, Map<String,?> values, String whereClause,
			String[] whereValues) throws DatabaseException;

	void delete(String table, String whereClause, String[] whereValues)
			throws DatabaseException;

	/**
	 * Inserts all rows in one transaction.
	 */
	void insert(String table, List<? extends Map<String,?>> values)
			throws DatabaseException;

	void renameTable(String oldName, String newName) throws DatabaseException;

	/**
	 * Returns the columns of a table in order: column name and declared SQL
	 * type.
	 */
	LinkedHashMap<String,String> getTableColumns(String table)
			throws DatabaseException;

	void beginTransaction() throws DatabaseException;

	void commitTransaction() throws DatabaseException;

	/**
	 * Ends the transaction of beginTransaction() without saving its changes.
	 */
	void rollbackTransaction() throws DatabaseException;
}
