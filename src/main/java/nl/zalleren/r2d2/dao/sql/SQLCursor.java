package nl.zalleren.r2d2.dao.sql;

import eu.woolplatform.utils.exception.DatabaseException;

/**
 * Cursor over the result of an SQL query. Column indices start at 1.
 */
public interface SQLCursor {
	boolean moveToFirst() throws DatabaseException;

	boolean moveToNext() throws DatabaseException;

	/**
	 * Returns the 1-based index of a column, or 0 if the column does not
	 * exist.
	 */
	int getColumnIndex(String columnName) throws DatabaseException;

	String getString(int index) throws DatabaseException;

	/**
	 * Returns the integer value of a column, or null for SQL NULL.
	 */
	Integer getInt(int index) throws DatabaseException;

	/**
	 * Returns the value of a column as Long (SQL type "INTEGER"), Double
	 * ("REAL") or String (other types), or null for SQL NULL.
	 */
	Object getValue(int index, String sqlType) throws DatabaseException;

	void close();
}
