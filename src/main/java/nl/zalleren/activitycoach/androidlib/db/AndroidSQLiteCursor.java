/*
 * Adapts an Android Cursor to the SQLCursor interface, whose column indices start at 1 while
 * Android's start at 0, so every index is shifted by one in each direction. IllegalStateException
 * and SQLException from the Android cursor are rethrown as DatabaseException, so callers handle a
 * single checked type.
 */
package nl.zalleren.activitycoach.androidlib.db;

import android.database.Cursor;
import android.database.SQLException;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.sql.SQLCursor;

public class AndroidSQLiteCursor implements SQLCursor {
	private Cursor cursor;

	public AndroidSQLiteCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public boolean moveToFirst() throws DatabaseException {
		try {
			return cursor.moveToFirst();
		} catch (IllegalStateException e) {
			throw new DatabaseException("Cursor operation from illegal state: " +
					e.getMessage(), e);
		} catch (SQLException e) {
			throw new DatabaseException("Can't query cursor: " + e.getMessage(),
					e);
		}
	}

	@Override
	public boolean moveToNext() throws DatabaseException {
		try {
			return cursor.moveToNext();
		} catch (IllegalStateException e) {
			throw new DatabaseException("Cursor operation from illegal state: " +
					e.getMessage(), e);
		} catch (SQLException e) {
			throw new DatabaseException("Can't query cursor: " + e.getMessage(),
					e);
		}
	}

	@Override
	public int getColumnIndex(String columnName) throws DatabaseException {
		try {
			// Converts Android's 0-based position to a 1-based one: a column at position 2 is
			// returned as 3, and Android's -1 for an unknown column becomes 0.
			return cursor.getColumnIndex(columnName) + 1;
		} catch (IllegalStateException e) {
			throw new DatabaseException("Cursor operation from illegal state: " +
					e.getMessage(), e);
		} catch (SQLException e) {
			throw new DatabaseException("Can't query cursor: " + e.getMessage(),
					e);
		}
	}

	@Override
	public String getString(int index) throws DatabaseException {
		try {
			// Subtracting one maps the 1-based index back, so getString(3) reads Android column 2.
			return cursor.getString(index-1);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Cursor operation from illegal state: " +
					e.getMessage(), e);
		} catch (SQLException e) {
			throw new DatabaseException("Can't query cursor: " + e.getMessage(),
					e);
		}
	}

	@Override
	public Integer getInt(int index) throws DatabaseException {
		try {
			// Checking for NULL first makes a NULL column yield null rather than whatever number
			// the Android cursor would give, so callers can tell NULL apart from 0.
			if (cursor.isNull(index-1)) {
				return null;
			}
			return cursor.getInt(index-1);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Cursor operation from illegal state: " +
					e.getMessage(), e);
		} catch (SQLException e) {
			throw new DatabaseException("Can't query cursor: " + e.getMessage(),
					e);
		}
	}

	@Override
	public Object getValue(int index, String sqlType) throws DatabaseException {
		try {
			if (cursor.isNull(index-1)) {
				return null;
			}
			// The type names match those from AndroidSQLiteDatabase.getColumnSqlType: INTEGER
			// yields a Long, REAL yields a Double, and any other type yields the column's text.
			if (sqlType.equals("INTEGER")) {
				return Long.valueOf(cursor.getLong(index-1));
			} else if (sqlType.equals("REAL")) {
				return Double.valueOf(cursor.getDouble(index-1));
			} else {
				return cursor.getString(index-1);
			}
		} catch (IllegalStateException e) {
			throw new DatabaseException("Cursor operation from illegal state: " +
					e.getMessage(), e);
		} catch (SQLException e) {
			throw new DatabaseException("Can't query cursor: " + e.getMessage(),
					e);
		}
	}

	@Override
	public void close() {
		cursor.close();
	}
}
