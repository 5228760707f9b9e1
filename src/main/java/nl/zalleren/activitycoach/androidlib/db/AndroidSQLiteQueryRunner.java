/*
 * Adapts the SQLQueryRunner interface to one Android SQLiteDatabase, turning SQLException and
 * IllegalStateException raised by the database into DatabaseException. execSQL, update, delete,
 * insert and the transaction methods take the connection's write lock for dbName and release it in
 * finally blocks, while rawQuery, query and count read without that lock. beginTransaction keeps
 * the lock once the transaction starts, and commitTransaction or rollbackTransaction releases it,
 * so each started transaction must end with exactly one of them. Table and column names are
 * wrapped in backticks, while selection and where clauses pass through unchanged.
 */
package nl.zalleren.activitycoach.androidlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.sql.SQLCursor;
import nl.zalleren.r2d2.dao.sql.SQLQueryRunner;

/**
 * Executes SQL queries in an Android SQLite database.
 */
public class AndroidSQLiteQueryRunner implements SQLQueryRunner {
	/**
	 * Supplies the write lock, keyed by dbName, that guards the writes made through this runner.
	 */
	private AndroidSQLiteDatabaseConnection dbConn;
	private String dbName;
	private SQLiteDatabase database;

	/**
	 * Constructs a new Android SQLite query runner.
	 *
	 * @param dbConn the database connection
	 * @param dbName the database name
	 * @param database the database
	 */
	public AndroidSQLiteQueryRunner(AndroidSQLiteDatabaseConnection dbConn,
			String dbName, SQLiteDatabase database) {
		this.dbConn = dbConn;
		this.dbName = dbName;
		this.database = database;
	}

	@Override
	public void execSQL(String sql) throws DatabaseException {
		// Acquired before the try, so the finally block only releases a lock that is actually
		// held.
		dbConn.acquireWriteLock(dbName);
		try {
			database.execSQL(sql);
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		} finally {
			dbConn.releaseWriteLock(dbName);
		}
	}

	@Override
	public SQLCursor rawQuery(String sql, String[] args)
			throws DatabaseException {
		try {
			// The wrapper holds an open Android cursor that the caller must close, as
			// getTableColumns does.
			return new AndroidSQLiteCursor(database.rawQuery(sql, args));
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		}
	}

	@Override
	public SQLCursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) throws DatabaseException {
		// Each name is quoted separately, so "user id" becomes `user id`; a null columns array
		// throws NullPointerException before any query runs.
		String[] escapedColumns = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			escapedColumns[i] = escapeName(columns[i]);
		}
		try {
			return new AndroidSQLiteCursor(database.query(escapeName(table),
					escapedColumns, selection, selectionArgs, groupBy,
					having, orderBy, limit));
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		}
	}

	@Override
	public int count(String table, String[] columns, String selection,
			String[] selectionArgs) throws DatabaseException {
		String[] escapedColumns = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			escapedColumns[i] = escapeName(columns[i]);
		}
		// The result is the number of matching rows read through the cursor, and
		// try-with-resources closes that cursor even when getCount throws.
		try (Cursor cursor = database.query(escapeName(table),
				escapedColumns, selection, selectionArgs, null, null,
				null)) {
			return cursor.getCount();
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		}
	}

	@Override
	public void update(String table, Map<String, ?> values,
			String whereClause, String[] whereValues) throws DatabaseException {
		dbConn.acquireWriteLock(dbName);
		try {
			database.update(escapeName(table), getContentValues(values),
					whereClause, whereValues);
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		} finally {
			dbConn.releaseWriteLock(dbName);
		}
	}

	@Override
	public void delete(String table, String whereClause, String[] whereValues)
			throws DatabaseException {
		dbConn.acquireWriteLock(dbName);
		try {
			database.delete(escapeName(table), whereClause, whereValues);
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		} finally {
			dbConn.releaseWriteLock(dbName);
		}
	}

	/**
	 * All rows are inserted inside one transaction, which is rolled back if a row fails. The write
	 * lock taken by beginTransaction() is released in the finally block.
	 */
	@Override
	public void insert(String table, List<? extends Map<String, ?>> values)
			throws DatabaseException {
		// Called outside the try because a failed start has already released its lock and has no
		// transaction to roll back.
		beginTransaction();
		boolean inserted = false;
		try {
			for (Map<String, ?> row : values) {
				// insertOrThrow raises SQLException on a failed row instead of returning -1, so
				// the failure reaches the catch blocks and the rollback.
				database.insertOrThrow(escapeName(table), null,
						getContentValues(row));
			}
			inserted = true;
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		} finally {
			// The flag is only set after every row succeeded; with three rows where the second
			// fails, the rollback discards the first as well. An empty list commits an empty
			// transaction.
			if (inserted)
				commitTransaction();
			else
				rollbackTransaction();
		}
	}

	@Override
	public void renameTable(String oldName, String newName)
			throws DatabaseException {
		// Delegates to execSQL so the rename runs under the write lock.
		execSQL("ALTER TABLE " + escapeName(oldName) + " RENAME TO " +
				escapeName(newName));
	}

	@Override
	public LinkedHashMap<String,String> getTableColumns(String table)
			throws DatabaseException {
		LinkedHashMap<String,String> res = new LinkedHashMap<>();
		SQLCursor cursor = rawQuery("PRAGMA table_info(" +
				escapeName(table) + ")", null);
		try {
			for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst;
					moveToFirst = cursor.moveToNext()) {
				res.put(cursor.getString(2), cursor.getString(3));
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	@Override
	public void beginTransaction() throws DatabaseException {
		dbConn.acquireWriteLock(dbName);
		// Tracks whether the lock must stay held for the transaction or be released here.
		boolean started = false;
		try {
			database.beginTransaction();
			started = true;
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from illegal " +
					"state: " + e.getMessage(), e);
		} finally {
			// on success the write lock is held until commitTransaction()
			if (!started)
				dbConn.releaseWriteLock(dbName);
		}
	}

	@Override
	public void commitTransaction() throws DatabaseException {
		try {
			try {
				// endTransaction sits in an inner finally so the transaction is ended even if
				// setTransactionSuccessful throws, and the outer finally then releases the lock
				// acquired by beginTransaction.
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from " +
					"illegal state: " + e.getMessage(), e);
		} finally {
			dbConn.releaseWriteLock(dbName);
		}
	}

	@Override
	public void rollbackTransaction() throws DatabaseException {
		try {
			// Ending without setTransactionSuccessful makes SQLite roll back the work done since
			// beginTransaction.
			database.endTransaction();
		} catch (SQLException e) {
			throw new DatabaseException("Can't execute SQL query: " +
					e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new DatabaseException("Database operation from " +
					"illegal state: " + e.getMessage(), e);
		} finally {
			dbConn.releaseWriteLock(dbName);
		}
	}

	/**
	 * Null becomes an SQL NULL and only String and boxed numeric types are accepted; any other
	 * type, such as Boolean or byte[], throws RuntimeException, which the catch blocks do not
	 * convert, though insert still rolls back through its finally block.
	 */
	private ContentValues getContentValues(Map<String,?> values) {
		ContentValues res = new ContentValues();
		for (String name : values.keySet()) {
			Object value = values.get(name);
			if (value == null) {
				res.putNull(escapeName(name));
			} else if (value instanceof String) {
				res.put(escapeName(name), (String) value);
			} else if (value instanceof Byte) {
				res.put(escapeName(name), (Byte) value);
			} else if (value instanceof Short) {
				res.put(escapeName(name), (Short) value);
			} else if (value instanceof Integer) {
				res.put(escapeName(name), (Integer) value);
			} else if (value instanceof Long) {
				res.put(escapeName(name), (Long) value);
			} else if (value instanceof Float) {
				res.put(escapeName(name), (Float) value);
			} else if (value instanceof Double) {
				res.put(escapeName(name), (Double) value);
			} else {
				throw new RuntimeException("Can't write primitive content " +
						"of type " + value.getClass().getName());
			}
		}
		return res;
	}

	private String escapeName(String name) {
		// Every table and column name used by this runner goes through this quoting, so keywords
		// and names with spaces can be used as identifiers.
		return "`" + name + "`";
	}
}
