package nl.zalleren.activitycoach.androidlib.db;

import android.database.sqlite.SQLiteDatabase;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseType;
import nl.zalleren.r2d2.dao.sql.SQLCursor;
import nl.zalleren.r2d2.dao.sql.SQLDatabase;

public class AndroidSQLiteDatabase extends SQLDatabase {
	public AndroidSQLiteDatabase(String name,
			AndroidSQLiteDatabaseConnection connection,
			SQLiteDatabase database) {
		super(name, new AndroidSQLiteQueryRunner(connection, name, database));
	}

	@Override
	protected String getColumnSqlType(DatabaseType type) {
		// All integer widths share INTEGER and both floating types share REAL; any type not listed
		// yields null.
		switch (type) {
		case BYTE:
		case SHORT:
		case INT:
		case LONG:
			return "INTEGER";
		case FLOAT:
		case DOUBLE:
			return "REAL";
		case STRING:
		case TEXT:
		case TEXT_MB4:
		case DATE:
		case TIME:
		case DATETIME:
		case ISOTIME:
			return "TEXT";
		default:
			return null;
		}
	}

	@Override
	protected List<String> selectDbTables() throws DatabaseException {
		String[] columns = { "name" };
		String[] selectionArgs = { "table" };
		SQLCursor cursor = getQueryRunner().query("sqlite_master", columns,
				"type = ?", selectionArgs, null, null, null, null);
		try {
			List<String> result = new ArrayList<>();
			boolean moved = cursor.moveToFirst();
			while (moved) {
				// Column 1 is the only selected column, "name", and each name is lowercased before
				// it is returned.
				result.add(cursor.getString(1).toLowerCase());
				moved = cursor.moveToNext();
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	@Override
	protected List<DatabaseIndex> getIndices(String table)
			throws DatabaseException {
		String query = "PRAGMA index_list(" + escapeName(table) + ")";
		SQLCursor cursor = getQueryRunner().rawQuery(query, null);
		List<String> indexNames = new ArrayList<>();
		String tablePrefix = table + ".";
		try {
			boolean moved = cursor.moveToFirst();
			while (moved) {
				if (cursor.getString(2).startsWith(tablePrefix)) {
					indexNames.add(cursor.getString(2));
				}
				moved = cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		// The field lookups run only after the index_list cursor is closed. For example, index
		// "users.byname" on table "users" is reported as "byname".
		List<DatabaseIndex> result = new ArrayList<>();
		for (String indexName : indexNames) {
			List<String> indexFields = getIndexFields(indexName);
			indexName = indexName.substring(tablePrefix.length());
			result.add(new DatabaseIndex(indexName,
					indexFields.toArray(new String[0])));
		}
		return result;
	}

	private List<String> getIndexFields(String indexName)
			throws DatabaseException {
		String query = "PRAGMA index_info(" + escapeName(indexName) + ")";
		SQLCursor cursor = getQueryRunner().rawQuery(query, null);
		try {
			List<String> result = new ArrayList<>();
			boolean moved = cursor.moveToFirst();
			while (moved) {
				result.add(cursor.getString(3));
				moved = cursor.moveToNext();
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void dropIndex(String table, String index) throws DatabaseException {
		// Rebuilds the full SQLite name, so dropping index "byname" from "users" runs DROP INDEX
		// on "users.byname".
		String query = "DROP INDEX " + escapeName(table + "." + index);
		getQueryRunner().execSQL(query);
	}

	@Override
	protected boolean isBacktickNames() {
		return true;
	}
}
